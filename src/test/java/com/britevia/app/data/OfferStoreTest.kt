/*
 * Saves two offers on two days into OfferStore under Robolectric, reads them back by day, and then
 * drains the sync queue. pending lists unsynced rows as id and JSON payload pairs until markSynced
 * clears each one.
 */
package com.britevia.app.data

import com.britevia.app.core.Calculator
import com.britevia.app.core.Costs
import com.britevia.app.core.Offer
import com.britevia.app.core.StopDetector
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class OfferStoreTest {
    @Test
    fun logsOffersPerDayAndSyncsThem() {
        val uid = UUID.randomUUID().toString()
        val store = OfferStore(RuntimeEnvironment.getApplication(), uid)
        val offer = Offer(12.5, 5.0, 1.2, 20.0, 8.3)
        val costs = Costs(30.0, 3.5, "Manual")
        val profit = Calculator.calculate(offer, costs)
        // The payload carries profit only when costs are given, matching the row it is saved with.
        fun payload(day: String, costs: Costs?) = JSONObject(buildOfferPayload(uid, "uber", 0L, "UTC", day, "text", offer, costs, null,
            costs?.let { profit }, StopDetector.analyze(""), null)).toString()
        // This row is saved before the earlier day, and pending below lists it first, so the queue
        // follows save order rather than timestamp or day.
        val second = store.save(2_000L, "2025-03-02", "\$12.50 second", offer, null, null, "Costs not set", payload("2025-03-02", null))
        val first = store.save(1_000L, "2025-03-01", "\$12.50 first", offer, costs, profit, "Calculated", payload("2025-03-01", costs))

        assertEquals(setOf("2025-03-01", "2025-03-02"), store.days())
        assertEquals(listOf(LoggedOffer(first, 1_000L, "2025-03-01", "\$12.50 first", offer, costs, profit, "Calculated")),
            store.forDay("2025-03-01"))
        // A row saved without costs reads back with null costs and profit but an intact offer.
        val bare = store.forDay("2025-03-02").single()
        assertEquals(offer, bare.offer)
        assertNull(bare.costs)
        assertNull(bare.profit)

        assertEquals(listOf(second.toString(), first.toString()), store.pending().map { it.first })
        // The payload comes back as the stored JSON text.
        assertEquals("costs_unavailable", JSONObject(store.pending().first().second).getString("status"))
        store.pending().forEach { store.markSynced(it.first) }
        assertEquals(emptyList<Pair<String, String>>(), store.pending())
        store.close()
    }
}
