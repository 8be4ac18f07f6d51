/*
 * Checks that buildOfferPayload sets status from which inputs are present, and leaves out the
 * offer, costs or calculation map that is missing.
 */
package com.britevia.app.data

import com.britevia.app.core.Calculator
import com.britevia.app.core.Costs
import com.britevia.app.core.Offer
import com.britevia.app.core.StopDetector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OfferPayloadTest {
    private val offer = Offer(12.5, 5.0, 1.2, 15.0, 6.3)
    private val costs = Costs(30.0, 3.5, "HERE · Shell")
    /**
     * Calculates only when both offer and costs are given.
     */
    private fun payload(offer: Offer?, costs: Costs?) = buildOfferPayload("u1", "uber", 1L, "UTC", "2026-12-16", "accessibility",
        offer, costs, 5L, if (offer != null && costs != null) Calculator.calculate(offer, costs) else null, StopDetector.analyze("2 stops"), null)

    @Test fun statusDecidesWhatThePayloadCarries() {
        val calculated = payload(offer, costs)
        assertEquals("calculated", calculated["status"])
        // totalMinutes is pickup plus trip: 5 + 15 = 20.
        assertEquals(20.0, (calculated["offer"] as Map<*, *>)["totalMinutes"])
        // The HERE quote label is reported with source provider.
        assertEquals("provider", (calculated["costs"] as Map<*, *>)["source"])
        assertEquals(5L, (calculated["costs"] as Map<*, *>)["quoteAt"])
        // $12.50 over 20 minutes is 12.5 × 60 / 20 = 37.5 per hour.
        assertEquals(12.5 * 3, (calculated["calculation"] as Map<*, *>)["grossHourly"] as Double, 1e-9)
        assertEquals(2, (calculated["alerts"] as Map<*, *>)["stopCount"])

        val noCosts = payload(offer, null)
        assertEquals("costs_unavailable", noCosts["status"])
        assertNull(noCosts["costs"])
        assertNull(noCosts["calculation"])

        // Without an offer the status is unsupported_layout, yet the costs still travel.
        val unsupported = payload(null, costs)
        assertEquals("unsupported_layout", unsupported["status"])
        assertNull(unsupported["offer"])
        assertEquals(30.0, (unsupported["costs"] as Map<*, *>)["mpg"])
        assertNull(unsupported["calculation"])
    }
}
