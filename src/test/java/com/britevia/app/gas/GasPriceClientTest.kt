/*
 * Checks how GasPriceClient.parse picks a price from a stations JSON reply, and how it fails when
 * no quote is recent or no key is set.
 */
package com.britevia.app.gas

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GasPriceClientTest {
    /**
     * The quote's modified time is ageSeconds before now, so a negative age puts it in the future.
     */
    private fun station(distance: Int, price: Double, unit: String, ageSeconds: Long) =
        """{"name":"S$distance","distance":$distance,"prices":[{"currency":"USD","fuelType":"2","price":$price,"unit":"$unit","modified":"${Instant.now().minusSeconds(ageSeconds)}"}]}"""

    private fun parse(vararg stations: String) = GasPriceClient("key").parse("""{"stations":[${stations.joinToString(",")}]}""")

    @Test fun picksTheNearestRecentQuoteInGallons() {
        assertEquals(3.1, parse(station(900, 3.5, "gal", 60), station(300, 3.1, "gal", 60)).price, 1e-9)
        // A per-litre price is multiplied by 3.785411784 litres per gallon.
        assertEquals(1.0 * 3.785411784, parse(station(100, 1.0, "l", 60)).price, 1e-9)
        // A stale (over 48 h) and a future quote are skipped for a farther recent one.
        assertEquals(3.9, parse(station(10, 2.0, "gal", 200_000), station(20, 2.1, "gal", -600), station(50, 3.9, "gal", 60)).price, 1e-9)
    }

    @Test fun failsWithoutAQuoteOrAKey() {
        // 200,000 s is about 55.6 h, past the 48 h limit, so no quote is left.
        assertTrue(runCatching { parse(station(10, 2.0, "gal", 200_000)) }.exceptionOrNull()!!.message!!.contains("No recent"))
        assertTrue(runCatching { GasPriceClient("").fetch(1.0, 2.0) }.exceptionOrNull()!!.message!!.contains("HERE"))
    }
}
