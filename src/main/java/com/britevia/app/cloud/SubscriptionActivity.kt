/*
 * Shows the subscription screen, connects to Google Play Billing and, once connected, loads the
 * subscription offer and checks existing purchases. The product and offer found by loadProduct are
 * kept in fields that purchase() later reads to open checkout. Checkout results arrive in
 * onPurchasesUpdated, and restored purchases arrive from restore(). Both paths go through handle,
 * which picks the newest matching purchase and passes its token to Membership.refresh. Every
 * billing call depends on the connection set up in onCreate, so restore() returns early until the
 * client is ready.
 */
package com.britevia.app.cloud

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.britevia.app.R
import com.britevia.app.ui.Theme
import java.security.MessageDigest

class SubscriptionActivity : Activity(), PurchasesUpdatedListener {
    /**
     * Set only by the loadProduct callback and read by purchase(). While either is null,
     * purchase() returns without doing anything.
     */
    private var product: ProductDetails? = null
    private var offer: ProductDetails.SubscriptionOfferDetails? = null
    private lateinit var billing: BillingClient
    private lateinit var status: TextView
    private lateinit var buy: Button

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val screen = Theme.screen(this)
        val page = screen.second
        setContentView(screen.first)

        page.addView(Theme.header(this, getString(R.string.app_name) + " Pro", "Real profit on every offer."))
        val card = Theme.card(this)
        card.addView(Theme.pill(this, "🎉 30-day free trial", 0xFFFFF3D6.toInt(), 0xFF14201B.toInt()))
        card.addView(Theme.title(this, "$3.99 / month", 30f))
        card.addView(Theme.body(this, getString(R.string.subscription_terms)))
        card.addView(Theme.muted(this, "✓ Live profit overlay on every offer\n✓ Offer history & earnings analytics\n✓ One trial per phone number — cancel anytime in Google Play"))
        status = Theme.muted(this, "Connecting to Google Play…")
        card.addView(status)
        // Starts disabled and is enabled only once loadProduct has found an offer, so a tap cannot
        // reach purchase() with nothing selected.
        buy = Theme.primaryButton(this, "Loading subscription…") { purchase() }
        buy.isEnabled = false
        card.addView(buy)
        page.addView(card)

        val manage = Theme.card(this)
        manage.addView(Theme.title(this, "Manage", 17f))
        manage.addView(Theme.outlineButton(this, "Restore / check subscription") { restore() })
        manage.addView(Theme.outlineButton(this, "Manage in Google Play") {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku=${SubscriptionConfig.PRODUCT_ID}&package=$packageName")))
        })
        page.addView(manage)

        // The activity is its own purchase listener, so checkout outcomes come back through
        // onPurchasesUpdated rather than through launchBillingFlow.
        billing = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build()

        billing.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // Loading the product and restoring purchases both need a connected client, so
                // they start only after setup succeeds.
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    loadProduct()
                    restore()
                } else {
                    status.text = "Google Play billing is unavailable. Install the Play testing release with your tester account."
                }
            }
            override fun onBillingServiceDisconnected() {
                status.text = "Google Play disconnected. Please retry."
            }
        })
    }

    private fun loadProduct() {
        val query = QueryProductDetailsParams.newBuilder()
            .setProductList(listOf(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(SubscriptionConfig.PRODUCT_ID)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()))
            .build()
        billing.queryProductDetailsAsync(query) { result, details ->
            runOnUiThread {
                // Only the first returned product is used, and only offers under BASE_PLAN_ID are
                // considered.
                product = details.productDetailsList.firstOrNull()
                val offers = product?.subscriptionOfferDetails
                    ?.filter { it.basePlanId == SubscriptionConfig.BASE_PLAN_ID }
                    .orEmpty()
                // Prefer the named intro offer, then any free 30-day offer, then the base plan itself.
                offer = offers.firstOrNull { it.offerId == SubscriptionConfig.INTRO_OFFER_ID }
                    ?: offers.firstOrNull { candidate ->
                        candidate.pricingPhases.pricingPhaseList.any { phase ->
                            phase.priceAmountMicros == 0L && phase.billingPeriod == "P30D"
                        }
                    }
                    ?: offers.firstOrNull { it.offerId == null }
                // Copied to a local value so it can be smart-cast, because offer is a mutable
                // property.
                val selected = offer
                if (result.responseCode == BillingClient.BillingResponseCode.OK && selected != null) {
                    val phases = selected.pricingPhases.pricingPhaseList
                    // The last pricing phase is taken as the recurring price. For example, phases
                    // [free P30D, $3.99 P1M] give "Start 30-day trial, then $3.99/month".
                    val recurring = phases.last().formattedPrice
                    val hasTrial = phases.any { it.priceAmountMicros == 0L && it.billingPeriod == "P30D" }
                    buy.text = if (hasTrial) "Start 30-day trial, then $recurring/month" else "Subscribe for $recurring/month (no free trial)"
                    buy.isEnabled = true
                } else {
                    // Reached both on an error response and when no offer matched, including a
                    // successful query that found none.
                    buy.text = "Subscription not available yet"
                    buy.isEnabled = false
                    status.text = "The Play subscription must be activated and this account added as a tester. No payment has been taken."
                }
            }
        }
    }

    private fun purchase() {
        // Returns silently when Cloud.uid is null or before loadProduct has set product and offer.
        val uid = Cloud.uid ?: return
        val p = product ?: return
        val o = offer ?: return
        // Play only receives a SHA-256 hash of the user id.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(uid.toByteArray())
            .joinToString("") { "%02x".format(it) }
        // The offer token tells Play which offer, trial or plain base plan, this checkout uses.
        val params = BillingFlowParams.newBuilder()
            .setObfuscatedAccountId(hash)
            .setProductDetailsParamsList(listOf(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(p).setOfferToken(o.offerToken).build()))
            .build()
        // Only the launch itself is checked here; the purchase outcome arrives later in
        // onPurchasesUpdated.
        val result = billing.launchBillingFlow(this, params)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            status.text = "Could not open Google Play checkout. Please retry."
        }
    }

    private fun restore() {
        // Called from setup, onResume, the restore button and ITEM_ALREADY_OWNED, and does nothing
        // while disconnected.
        if (!billing.isReady) return
        billing.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()) { result, purchases ->
            runOnUiThread {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    handle(purchases)
                } else {
                    status.text = "Could not check Google Play purchases. Please retry."
                }
            }
        }
    }

    /**
     * On OK a null list counts as empty; an already-owned item triggers a fresh purchase query
     * instead of an error message.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            handle(purchases.orEmpty())
            return
        }
        if (result.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            restore()
            return
        }
        status.text = when (result.responseCode) {
            BillingClient.BillingResponseCode.USER_CANCELED -> "Checkout canceled. No subscription was activated here."
            else -> "Purchase was not completed. Please retry."
        }
    }

    /**
     * Keeps the newest purchase containing PRODUCT_ID; for purchase times 1000 and 2000, the one
     * at 2000 wins. Purchases for other products are ignored.
     */
    private fun handle(purchases: List<Purchase>) {
        val purchase = purchases
            .filter { it.products.contains(SubscriptionConfig.PRODUCT_ID) }
            .maxByOrNull { it.purchaseTime }
        if (purchase != null && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            purchase.isAcknowledged
        }
        // A pending payment stops here, so Membership is not refreshed until Play confirms the
        // payment.
        if (purchase?.purchaseState == Purchase.PurchaseState.PENDING) {
            status.text = "Payment pending. Access starts after Google Play confirms payment."
            return
        }
        status.text = "Verifying subscription…"
        // The token is sent only for a PURCHASED purchase. With no purchase or another state,
        // refresh still runs with null.
        val token = if (purchase != null && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) purchase.purchaseToken else null
        // Membership.message is read after the refresh completes and is shown on the UI thread.
        Membership.refresh(true, token) {
            runOnUiThread { status.text = Membership.message }
        }
    }

    override fun onResume() {
        super.onResume()
        // Checks purchases again whenever the screen returns to the foreground, for example after
        // visiting the Play subscriptions page.
        if (::billing.isInitialized && billing.isReady) restore()
    }

    override fun onDestroy() {
        if (::billing.isInitialized) billing.endConnection()
        super.onDestroy()
    }
}
