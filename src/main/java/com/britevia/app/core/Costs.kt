/*
 * Holds fuel economy and gas price; construction fails unless both are finite and positive.
 */
package com.britevia.app.core

data class Costs(val mpg: Double, val gasPrice: Double, val source: String) {
    init {
        require(mpg.isFinite() && mpg > 0.0)
        require(gasPrice.isFinite() && gasPrice > 0.0)
    }
}
