/*
 * Immutable pair of a per-gallon price and a readable source label.
 */
package com.britevia.app.gas

data class GasQuote(val price: Double, val source: String)
