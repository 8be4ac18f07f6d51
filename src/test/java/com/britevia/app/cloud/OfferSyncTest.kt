/*
 * Stores a calculated offer and its JSON payload in OfferStore and taps Sync offers while offline.
 * It then reports a validated Wi-Fi network to ConnectivityManager's callbacks. Once online, the
 * upload runs, and the test checks the Firestore document at users/uid/offers/id and that no rows
 * are left pending.
 */
package com.britevia.app.cloud

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.britevia.app.MainActivity
import com.britevia.app.click
import com.britevia.app.core.Calculator
import com.britevia.app.core.Costs
import com.britevia.app.core.Offer
import com.britevia.app.core.StopDetector
import com.britevia.app.data.OfferStore
import com.britevia.app.data.buildOfferPayload
import com.britevia.app.idle
import com.britevia.app.readyAccount
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class OfferSyncTest {
    @Test fun syncOffersUploadsThePendingOfferOnceOnline() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric keeps statics: an earlier test's WorkManager watches its own Application's network.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, (app as Configuration.Provider).workManagerConfiguration))
        val uid = readyAccount(app)
        val now = System.currentTimeMillis()
        val day = LocalDate.now().toString()
        val offer = Offer(12.5, 5.0, 1.2, 15.0, 6.3)
        val costs = Costs(30.0, 3.5, "Shell")
        val profit = Calculator.calculate(offer, costs)
        // The quote time is 61,234 ms before now, and its millisecond part feeds the nanosecond
        // check below.
        val quoteAt = now - 61_234L
        val payload = buildOfferPayload(uid, "uber", now, "UTC", day, "text", offer, costs, quoteAt, profit,
            StopDetector.AlertInfo(false, false, false, null, null), null)
        // save() returns the row id, which also names the Firestore document.
        val id = OfferStore(app).use { it.save(now, day, "UberX $12.50", offer, costs, profit, "Calculated", JSONObject(payload).toString()) }
        fun pending() = OfferStore(app, uid).use { it.pending() }

        Robolectric.buildActivity(MainActivity::class.java).setup().get().click("🔄\nSync offers")
        val path = "users/$uid/offers/$id"
        // While offline the click uploads nothing.
        assertFalse(path in FirebaseFirestore.documents)

        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        // The capabilities describe a usable Wi-Fi link, and each registered callback is told of
        // it, which lets network-constrained work run.
        shadowOf(caps).apply {
            addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        }
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
        // Polls for up to 100 rounds with 50 ms sleeps, about 5 s, until the document exists and
        // nothing is pending.
        for (i in 0 until 100) {
            idle()
            if (path in FirebaseFirestore.documents && pending().isEmpty()) break
            Thread.sleep(50)
        }
        val doc = FirebaseFirestore.documents[path]!!
        val sent = doc["costs"] as Map<*, *>
        assertTrue(doc["receivedAt"] is Timestamp)
        // The Timestamp splits epoch milliseconds into seconds and nanoseconds: a quoteAt ending
        // in 123 ms gives 123 × 1,000,000 = 123,000,000 ns.
        assertEquals(Timestamp(quoteAt / 1000, (quoteAt % 1000 * 1_000_000).toInt()), sent["quoteAt"])
        // The uploaded costs carry the source "provider", even though the Costs object was built
        // with another label.
        assertEquals("provider", sent["source"])
        assertEquals(12.5, (doc["offer"] as Map<*, *>)["amount"])
        assertTrue(pending().isEmpty())
    }
}
