/*
 * Three color bands; ordinals follow declaration order, RED first.
 */
package com.britevia.app.core

enum class RateBand { RED, ORANGE, GREEN }
