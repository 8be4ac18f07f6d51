/*
 * Computes trip gas cost and gross and net hourly earnings, rejecting negative, non-finite or
 * zero-duration offers before dividing by hours.
 */
package com.britevia.app.core

object Calculator {
    fun calculate(offer: Offer, costs: Costs): Profit {
        require(listOf(offer.amount, offer.pickupMinutes, offer.dropoffMinutes, offer.pickupMiles, offer.dropoffMiles).all {
            it.isFinite() && it >= 0.0
        })
        require(offer.minutes > 0.0)
        val cost = offer.miles / costs.mpg * costs.gasPrice
        val hours = offer.minutes / 60.0
        // For example, 20 dollars over 30 minutes with 1.60 in gas gives 40 gross and 36.80 net
        // per hour.
        return Profit(cost, offer.amount / hours, (offer.amount - cost) / hours)
    }
}
