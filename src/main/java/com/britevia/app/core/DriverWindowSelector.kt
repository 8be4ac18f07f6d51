/*
 * Returns the highest-layer window's id, considering only card-shaped windows when any exist; an
 * empty list gives null.
 */
package com.britevia.app.core

object DriverWindowSelector {
    fun select(
        windows: List<DriverWindow>,
        screenWidth: Int,
        screenHeight: Int
    ): Int? {
        val cards = windows.filter { isCard(it, screenWidth, screenHeight) }
        val candidates = if (cards.isEmpty()) windows else cards
        return candidates.maxByOrNull { it.layer }?.id
    }

    /**
     * On a 1080 by 2400 screen, a card needs width at least 540, height at least 480 and bottom at
     * least 1200.
     */
    fun isCard(window: DriverWindow, screenWidth: Int, screenHeight: Int) =
        window.width >= screenWidth * 0.50 &&
            window.height >= screenHeight * 0.20 &&
            window.bottom >= screenHeight * 0.50
}
