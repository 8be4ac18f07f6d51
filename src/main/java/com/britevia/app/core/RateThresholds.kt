/*
 * Sorts a rate into red, orange or green bands between two validated cutoffs.
 */
package com.britevia.app.core

data class RateThresholds(
    val redMaximum: Double = 15.0,
    val greenMinimum: Double = 20.0
) {
    init {
        require(redMaximum.isFinite() && greenMinimum.isFinite() &&
            redMaximum >= 0 && greenMinimum > redMaximum)
    }
    /**
     * With the default cutoffs, 15.0 is RED, 17.5 is ORANGE and 20.0 is GREEN.
     */
    fun band(rate: Double) = when {
        rate <= redMaximum -> RateBand.RED
        rate >= greenMinimum -> RateBand.GREEN
        else -> RateBand.ORANGE
    }
}
