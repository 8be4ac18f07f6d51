/*
 * Checks that OfferParser.parse turns OCR text of a ride offer into an Offer of fare, pickup
 * minutes and miles, and trip minutes and miles, or gives null when the fare is unclear.
 */
package com.britevia.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OfferParserTest {
    @Test fun readsLegsInHoursMinutesAndKilometres() {
        // 1 hr 15 mins counts as 75 trip minutes.
        assertEquals(Offer(12.5, 5.0, 1.2, 75.0, 36.3),
            OfferParser.parse("UberX\n$12.50\n5 mins (1.2 mi) away\n1 hr 15 mins (36.3 mi) trip\nAccept"))
        val km = OfferParser.parse("$9.00\n3 min (2 km) away\n10 min (8 km) trip\nAccept")!!
        // Kilometres become miles by dividing by 1.609344, and miles is the two legs' total.
        assertEquals(2 / 1.609344 + 8 / 1.609344, km.miles, 1e-9)
    }

    @Test fun correctsOcrOnesBeforeTimeUnits() {
        // A leading l or | before a unit is read as 1: l0 mins is 10, and | hr 2 mins is 62.
        assertEquals(Offer(8.0, 10.0, 2.0, 62.0, 40.0),
            OfferParser.parse("$8.00\nl0 mins (2.0 mi) away\n| hr 2 mins (40 mi) trip\nAccept"))
    }

    @Test fun ignoresRateLinesAndBonusText() {
        assertEquals(14.0, OfferParser.parse("Gross: $30.00/hr\nNet: $25.00/hr\nGas $0.57\n$14.00\n4 min (1.0 mi) away\n20 min (9.0 mi) trip\nAccept")!!.amount, 0.0)
        assertEquals(12.34, OfferParser.parse("Lyft\n$12.34\nincl. $2.00 in bonuses\n$25.00/hr\n4 min (1.0 mi) away\n20 min (9.0 mi) trip\nMatch")!!.amount, 0.0)
    }

    @Test fun refusesLargeWholeDollarsAndTwoFares() {
        assertNull(OfferParser.parse("$150\n4 min (1.0 mi) away\n20 min (9.0 mi) trip\nAccept"))
        assertNull(OfferParser.parse("$10.00 $12.00\n4 min (1.0 mi) away\n20 min (9.0 mi) trip\nAccept"))
    }
}
