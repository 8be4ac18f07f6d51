/*
 * Runs SubscriptionActivity against a BillingClient whose products and purchase results the test
 * sets, and reads Membership after each step. With no product, the buy button is disabled and
 * membership stays off. With a trial offer, the button shows the trial label. A canceled, a
 * pending and a completed checkout each show their own message, and only the completed one makes
 * membership active.
 */
package com.britevia.app.cloud

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.PricingPhase
import com.britevia.app.click
import com.britevia.app.idle
import com.britevia.app.readyAccount
import com.britevia.app.views
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class SubscriptionActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Idles after setup, so the product query's answer reaches the screen before any button is
     * read.
     */
    private fun open() = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get().also { idle() }
    private fun Activity.buy() = views(window.decorView).filterIsInstance<Button>().first()
    private fun Activity.shows(start: String) = views(window.decorView).any { it is TextView && it.text.startsWith(start) }

    @Test fun noProductAndNoPurchaseLeaveMembershipInactive() {
        readyAccount(app)
        BillingClient.reset()
        val screen = open()
        assertEquals("Subscription not available yet", screen.buy().text)
        assertFalse(screen.buy().isEnabled)
        // A forced refresh still finds no purchase, so membership stays inactive.
        Membership.refresh(force = true)
        idle()
        assertFalse(Membership.active())
    }

    @Test fun trialCheckoutCanceledPendingThenPurchasedAndVerified() {
        readyAccount(app)
        BillingClient.reset()
        BillingClient.addProduct(ProductDetails(SubscriptionConfig.PRODUCT_ID, listOf(ProductDetails.SubscriptionOfferDetails(
            "monthly", "trial-30-days", "trial-token",
            ProductDetails.PricingPhases(listOf(PricingPhase("Free", 0L, "P30D"), PricingPhase("$3.99", 3_990_000L, "P1M")))))))
        val screen = open()
        val label = "Start 30-day trial, then $3.99/month"
        assertEquals(label, screen.buy().text)

        screen.click(label)
        BillingClient.cancelPurchase()
        assertTrue(screen.shows("Checkout canceled."))
        screen.click(label)
        BillingClient.completePurchase(pending = true)
        idle()
        assertTrue(screen.shows("Payment pending.") && !Membership.active())
        screen.click(label)
        BillingClient.completePurchase()
        idle()
        assertTrue(screen.shows("Subscription active") && Membership.active())

        // The lease lasts at most 5 minutes; a refresh without the token renews it for the buyer only.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        assertFalse(Membership.active())
        // The buyer still owns the purchase, so this refresh renews the expired lease.
        Membership.refresh()
        idle()
        assertTrue(Membership.active())
        // readyAccount signs in a different, new account; the purchase is not that account's, so
        // after the refresh membership is off.
        readyAccount(app)
        Membership.refresh()
        idle()
        assertFalse(Membership.active())
    }
}
