/*
 * Window id, stacking layer, size and bottom edge, as compared by DriverWindowSelector.
 */
package com.britevia.app.core

data class DriverWindow(
    val id: Int,
    val layer: Int,
    val width: Int,
    val height: Int,
    val bottom: Int
)
