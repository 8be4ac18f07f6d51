/*
 * Exercises OfferAccessibilityService with a full-screen window of offer-card text nodes and a
 * content-changed event. A subscribed user who has given consent gets an overlay with colour-coded
 * rates, and each card is stored once. A user without consent or membership gets nothing read,
 * stored or shown. Overlays are found through the shadowed WindowManager by their
 * accessibility-overlay window type.
 */
package com.britevia.app.capture

import android.graphics.Rect
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.britevia.app.R
import com.britevia.app.cloud.Membership
import com.britevia.app.cloud.SubscriptionActivity
import com.britevia.app.cloud.SubscriptionConfig
import com.britevia.app.core.Calculator
import com.britevia.app.core.Offer
import com.britevia.app.data.OfferStore
import com.britevia.app.data.Settings
import com.britevia.app.idle
import com.britevia.app.readyAccount
import com.britevia.app.views
import java.time.Duration
import java.time.LocalDate
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OfferAccessibilityServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val today = LocalDate.now().toString()

    private fun overlays(service: OfferAccessibilityService) = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))
        .views.filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY }

    /**
     * Stores consent together with accessibilityVersion 1, the same values the main screen's
     * disclosure dialog saves.
     */
    private fun consent() = Settings(app).run { consent = true; prefs.edit().putInt("accessibilityVersion", 1).apply() }

    private fun connect() = Robolectric.setupService(OfferAccessibilityService::class.java).also { it.onServiceConnected() }

    /** Puts an Uber offer card of [fare] in a full-screen window and sends the service an event. */
    private fun showCard(service: OfferAccessibilityService, fare: String) {
        val root = AccessibilityNodeInfo.obtain()
        // Each card line becomes one child node, and these node texts are what the service reads.
        listOf("UberX", fare, "5 mins (1.2 mi) away", "15 mins (6.3 mi) trip", "Accept")
            .forEach { shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { text = it }) }
        val m = app.resources.displayMetrics
        val window = AccessibilityWindowInfo.obtain()
        shadowOf(window).apply { setRoot(root); setId(7); setLayer(1); setBoundsInScreen(Rect(0, 0, m.widthPixels, m.heightPixels)) }
        shadowOf(service).setWindows(listOf(window))
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { packageName = "com.ubercab.driver" })
        idle()
    }

    @Test
    fun subscriberSeesRatesAndEachOfferIsLoggedOnce() {
        readyAccount(app)
        consent()
        Settings(app).save(30.0, 3.5, true)
        BillingClient.reset()
        BillingClient.addProduct(ProductDetails(SubscriptionConfig.PRODUCT_ID, listOf(ProductDetails.SubscriptionOfferDetails("monthly", null, "monthly-token",
            ProductDetails.PricingPhases(listOf(ProductDetails.PricingPhase("$3.99", 3_990_000L, "P1M")))))))
        val activity = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        idle()
        views(activity.window.decorView).first { it is Button && it.text.startsWith("Subscribe") }.performClick()
        // completePurchase finishes the checkout that the click started, and idling lets its
        // listeners run before membership is checked.
        BillingClient.completePurchase()
        idle()
        assertTrue(Membership.active())

        // An interrupted feedback leaves the reader connected.
        val service = connect().apply { onInterrupt() }
        showCard(service, "$12.50")
        // The card gives 20 minutes and 7.5 miles, so gross is $37.50/hr, gas is 7.5 / 30 × $3.50
        // = $0.875, and net is (12.50 − 0.875) × 3 ≈ $34.9/hr.
        val expected = Calculator.calculate(Offer(12.5, 5.0, 1.2, 15.0, 6.3), Settings(app).costs()!!)
        val texts = views(overlays(service).single()).filterIsInstance<TextView>()
        for (line in listOf(String.format(Locale.US, "Gross $%.2f/hr", expected.grossHourly), String.format(Locale.US, "Net $%.2f/hr", expected.netHourly)))
            assertEquals(app.getColor(R.color.rate_green), texts.single { it.text == line }.currentTextColor)
        showCard(service, "$12.50")
        // The same card shown twice leaves exactly one stored offer for today.
        assertEquals(listOf(expected), OfferStore(app).forDay(today).map { it.profit })
        // The demo overlay replaces the offer's.
        assertTrue(OfferAccessibilityService.preview())
        // $15.30 is the demo's $4.59 over 18 minutes, or 0.3 h.
        assertTrue(views(overlays(service).single()).any { it is TextView && it.text == "Gross $15.30/hr" })
    }

    @Test
    fun withoutConsentOrMembershipNothingIsReadOrLogged() {
        readyAccount(app)
        val service = connect()
        // Cleared first, so that a non-empty value later proves the card was read.
        CaptureStatus.lastUber = ""
        showCard(service, "$9.75")
        // Without consent, the card is not read at all.
        assertEquals("", CaptureStatus.lastUber)
        consent()
        // Past Membership's 3-minute throttle, so the backend is asked.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3))
        showCard(service, "$9.75")
        // With consent the card is read, but with no active membership the status asks for a trial
        // or restore, and nothing is stored or shown.
        assertTrue(CaptureStatus.lastUber.isNotEmpty())
        assertEquals("Start your trial or restore your subscription.", CaptureStatus.message)
        assertTrue(OfferStore(app).forDay(today).isEmpty() && overlays(service).isEmpty())
    }
}
