package com.britevia.app.core

object DriverWindowSelector {
    fun select(
        windows: List<DriverWindow>,
        screenWidth: Int,
        screenHeight: Int
    ): Int? {
        val cards = windows.filter {
            it.width >= screenWidth * 0.50 &&
                it.height >= screenHeight * 0.20 &&
                it.bottom >= screenHeight * 0.50
        }
        // If no window looks card-sized, the highest layer of all wins; an empty list gives null.
        val candidates = if (cards.isEmpty()) windows else cards
        return candidates.maxByOrNull { it.layer }?.id
    }
}
