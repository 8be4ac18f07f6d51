/*
 * Checks the core rules in plain JUnit with no Android runtime: Calculator's hourly rates,
 * StopDetector's labels and stop counts, DriverWindowSelector's choice, OfferSession's
 * once-per-offer counting and RateThresholds' colour bands.
 */
package com.britevia.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {
    @Test fun calculatorGivesHourlyRatesAndRefusesZeroMinutes() {
        // 3 + 15 = 18 minutes is 0.3 h, and 0.9 + 4.0 = 4.9 miles. Gas is therefore 4.9 / 30 ×
        // 3.50 ≈ $0.57, gross is 4.59 / 0.3 = $15.30/hr, and net is about $13.39/hr.
        val profit = Calculator.calculate(Offer(4.59, 3.0, 0.9, 15.0, 4.0), Costs(30.0, 3.5, "Manual"))
        assertEquals(4.9 / 30 * 3.5, profit.gasCost, 1e-9)
        assertEquals(4.59 / 0.3, profit.grossHourly, 1e-9)
        assertEquals((4.59 - profit.gasCost) / 0.3, profit.netHourly, 1e-9)
        // 0 + 0 minutes leaves no time to divide by, so calculate fails.
        assertTrue(runCatching { Calculator.calculate(Offer(5.0, 0.0, 1.0, 0.0, 2.0), Costs(30.0, 3.5, "Manual")) }.isFailure)
    }

    @Test fun stopDetectorLabelsByPriorityAndCountsStops() {
        // Bundle or share wording outranks the stop count in the label; 0 and 100 stops give no
        // count, while 3 is kept.
        assertEquals("MULTIPLE\nTRIPS", StopDetector.label("Trip bundle · 2 stops"))
        assertEquals("MULTIPLE\nRIDERS", StopDetector.label("UberX Share · 1 stop"))
        assertEquals("1 STOP", StopDetector.label("1 stop"))
        assertEquals(3, StopDetector.analyze("3 stops").stopCount)
        assertNull(StopDetector.analyze("0 stops").stopCount)
        assertNull(StopDetector.analyze("100 stops").stopCount)
    }

    @Test fun selectorPrefersCardSizedWindowsThenHighestLayer() {
        val card = DriverWindow(1, 1, 1080, 800, 2400)
        val small = DriverWindow(2, 5, 300, 200, 600)
        // The card-sized window 1 wins even though its second value is lower; between two equal
        // small windows, the one with the larger second value wins.
        assertEquals(1, DriverWindowSelector.select(listOf(card, small), 1080, 2400))
        assertEquals(2, DriverWindowSelector.select(listOf(small, DriverWindow(3, 2, 300, 200, 600)), 1080, 2400))
        assertNull(DriverWindowSelector.select(emptyList(), 1080, 2400))
    }

    @Test fun sessionCountsEachOfferOnceUntilAbsentLongEnough() {
        val session = OfferSession()
        assertTrue(session.observe("a", 0))
        assertFalse(session.observe("a", 100))
        assertFalse(session.observe(null, 200))
        // An absence of 800 ms, from 200 to 1,000, is too short to count the offer again, while
        // 1,600 ms, from 1,100 to 2,700, is enough. After pause(), even 1,700 ms is not enough.
        assertFalse(session.observe("a", 1000))
        session.observe(null, 1100)
        session.observe(null, 2600)
        assertTrue(session.observe("a", 2700))
        session.observe(null, 3000)
        session.pause()
        session.observe(null, 4600)
        assertFalse(session.observe("a", 4700))
        // Absent since the last read with no offer, even with no read in between.
        session.observe(null, 5000)
        assertTrue(session.observe("a", 6600))
    }

    @Test fun thresholdEdgesAndInvalidPairs() {
        val limits = RateThresholds()
        assertEquals(RateBand.RED, limits.band(15.0))
        assertEquals(RateBand.ORANGE, limits.band(15.01))
        assertEquals(RateBand.GREEN, limits.band(20.0))
        assertTrue(runCatching { RateThresholds(20.0, 20.0) }.isFailure)
        assertTrue(runCatching { RateThresholds(-1.0, 20.0) }.isFailure)
    }
}
