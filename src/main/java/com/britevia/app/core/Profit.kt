/*
 * Gas cost for the trip and gross and net earnings per hour.
 */
package com.britevia.app.core

data class Profit(val gasCost: Double, val grossHourly: Double, val netHourly: Double)
