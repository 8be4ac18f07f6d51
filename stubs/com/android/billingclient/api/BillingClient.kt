// Stand-in for Google Play Billing (the members of its API that SubscriptionActivity calls). It
// connects and answers unpaid: no product and no purchase until a test's own call adds them
// (addProduct, completePurchase); launchBillingFlow completes nothing by itself.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.util.UUID

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
    }

    object ProductType {
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        fun enableAutoServiceReconnection() = this
        fun build() = BillingClient(requireNotNull(listener) { "A PurchasesUpdatedListener is required." })
    }

    var isReady = false
        private set

    /**
     * Answers at once, inside this call, with OK and never calls onBillingServiceDisconnected,
     * whereas Play Billing answers asynchronously and may report an error or a disconnect.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() { isReady = false }

    /**
     * Answers inside this call from the static catalogue that addProduct fills, which every client
     * in the process shares, whereas Play Billing asks the Play Store asynchronously.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val ids = params.productList.map { it.productId }
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), QueryProductDetailsResult(catalogue.filter { it.productId in ids }))
    }

    /**
     * Ignores params, so the product type filters nothing, and lists every purchase recorded in
     * the process, whereas Play Billing returns only the signed-in Play user's purchases of the
     * asked type.
     */
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), purchases.toList())

    /** Opens nothing: the flow waits for a test's completePurchase() or cancelPurchase(). */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        lastFlow = this to params
        return BillingResult(BillingResponseCode.OK)
    }

    companion object {
        private val catalogue = mutableListOf<ProductDetails>()
        /** The purchases of the phone's Play account; the backend stand-in verifies tokens against them. */
        internal val purchases = mutableListOf<Purchase>()
        private var lastFlow: Pair<BillingClient, BillingFlowParams>? = null

        @JvmStatic fun newBuilder(context: Context) = Builder()

        /** Test hook: puts a product in the catalogue. */
        fun addProduct(details: ProductDetails) { catalogue += details }

        /** Test hook: completes the last launched flow (PURCHASED, or PENDING) and delivers it with OK. */
        fun completePurchase(pending: Boolean = false): Purchase {
            val (client, params) = checkNotNull(lastFlow) { "No billing flow was launched." }
            lastFlow = null
            val purchase = Purchase(
                params.productDetailsParamsList.map { it.productDetails.productId }, System.currentTimeMillis(),
                if (pending) Purchase.PurchaseState.PENDING else Purchase.PurchaseState.PURCHASED,
                UUID.randomUUID().toString(), params.obfuscatedAccountId
            )
            purchases += purchase
            client.listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
            return purchase
        }

        /** Test hook: the user leaves the last launched flow. */
        fun cancelPurchase() {
            val (client) = checkNotNull(lastFlow) { "No billing flow was launched." }
            lastFlow = null
            client.listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        }

        /** Test hook: empties the catalogue, the purchases and the last flow. */
        fun reset() { catalogue.clear(); purchases.clear(); lastFlow = null }
    }
}

class BillingResult(val responseCode: Int)

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(result: BillingResult, details: QueryProductDetailsResult)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)

class PendingPurchasesParams private constructor() {
    class Builder internal constructor() {
        fun enableOneTimeProducts() = this
        fun build() = PendingPurchasesParams()
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class ProductDetails(val productId: String, val subscriptionOfferDetails: List<SubscriptionOfferDetails>) {
    class SubscriptionOfferDetails(val basePlanId: String, val offerId: String?, val offerToken: String, val pricingPhases: PricingPhases)
    class PricingPhases(val pricingPhaseList: List<PricingPhase>)
    class PricingPhase(val formattedPrice: String, val priceAmountMicros: Long, val billingPeriod: String)
}

class Purchase internal constructor(
    val products: List<String>,
    val purchaseTime: Long,
    val purchaseState: Int,
    val purchaseToken: String,
    val obfuscatedAccountId: String?,
) {
    /** Nothing here acknowledges a purchase. */
    val isAcknowledged = false

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String) {
        class Builder internal constructor() {
            private var productId = ""
            fun setProductId(id: String) = apply { productId = id }
            // Every product here is a subscription.
            fun setProductType(type: String) = this
            fun build() = Product(productId)
        }
        companion object { @JvmStatic fun newBuilder() = Builder() }
    }

    class Builder internal constructor() {
        private var productList = listOf<Product>()
        fun setProductList(list: List<Product>) = apply { productList = list }
        fun build() = QueryProductDetailsParams(productList)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class QueryPurchasesParams private constructor() {
    class Builder internal constructor() {
        fun setProductType(type: String) = this
        fun build() = QueryPurchasesParams()
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class BillingFlowParams private constructor(val obfuscatedAccountId: String?, val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null
            private var offerToken = ""
            fun setProductDetails(details: ProductDetails) = apply { productDetails = details }
            fun setOfferToken(token: String) = apply { offerToken = token }
            fun build() = ProductDetailsParams(requireNotNull(productDetails) { "Product details are required." }, offerToken)
        }
        companion object { @JvmStatic fun newBuilder() = Builder() }
    }

    class Builder internal constructor() {
        private var accountId: String? = null
        private var list = listOf<ProductDetailsParams>()
        fun setObfuscatedAccountId(id: String) = apply { accountId = id }
        fun setProductDetailsParamsList(params: List<ProductDetailsParams>) = apply { list = params }
        fun build() = BillingFlowParams(accountId, list)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}
