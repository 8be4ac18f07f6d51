/*
 * Holds the Play product, base plan and offer ids that the subscription screen queries and
 * matches.
 */
package com.britevia.app.cloud

/** Google Play subscription configuration. */
object SubscriptionConfig {
    const val PRODUCT_ID = "ride_profit_monthly"
    const val BASE_PLAN_ID = "monthly"
    const val INTRO_OFFER_ID = "trial-30-days"
    const val DISPLAY_PRICE = "$3.99/month"
}
