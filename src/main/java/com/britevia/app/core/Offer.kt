/*
 * A fare plus pickup and dropoff legs, with summed trip totals.
 */
package com.britevia.app.core

data class Offer(
    val amount: Double,
    val pickupMinutes: Double,
    val pickupMiles: Double,
    val dropoffMinutes: Double,
    val dropoffMiles: Double
) {
    val minutes = pickupMinutes + dropoffMinutes
    val miles = pickupMiles + dropoffMiles
    /**
     * Joins all five fields, so any changed value gives a different identity and OfferSession
     * reports a new offer.
     */
    val identity =
        "$amount|$pickupMinutes|$pickupMiles|$dropoffMinutes|$dropoffMiles"
}
