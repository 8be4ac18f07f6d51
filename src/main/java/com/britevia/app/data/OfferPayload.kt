/*
 * Flattens one captured offer, its costs, profit and detected alerts into a nested map of plain
 * values tagged with schema and calculation versions. A status is derived first and decides which
 * sections are filled. The calculation section appears only when status is calculated, and the
 * costs section is null when status is costs_unavailable or there are no costs.
 */
package com.britevia.app.data

import com.britevia.app.core.Costs
import com.britevia.app.core.Offer
import com.britevia.app.core.Profit
import com.britevia.app.core.StopDetector

const val OFFER_SCHEMA_VERSION = 2
const val CALCULATION_VERSION = "v2"

fun buildOfferPayload(
    uid: String,
    provider: String,
    capturedAt: Long,
    deviceTimezone: String,
    localDay: String,
    readMethod: String,
    offer: Offer?,
    costs: Costs?,
    quoteAtMillis: Long?,
    profit: Profit?,
    alerts: StopDetector.AlertInfo,
    location: Map<String, Any>?
): Map<String, Any?> {
    // A missing offer wins, so the status is unsupported_layout even if costs and profit exist.
    val status = when {
        offer == null -> "unsupported_layout"
        costs == null || profit == null -> "costs_unavailable"
        else -> "calculated"
    }

    return mapOf(
        "uid" to uid,
        "provider" to provider,
        "capturedAt" to capturedAt,
        "deviceTimezone" to deviceTimezone,
        "localDay" to localDay,
        "schemaVersion" to OFFER_SCHEMA_VERSION,
        "calculationVersion" to CALCULATION_VERSION,
        "status" to status,
        "readMethod" to readMethod,
        "offer" to offer?.let {
            mapOf(
                "currency" to "USD",
                "amount" to it.amount,
                "pickupMinutes" to it.pickupMinutes,
                "pickupMiles" to it.pickupMiles,
                "dropoffMinutes" to it.dropoffMinutes,
                "dropoffMiles" to it.dropoffMiles,
                "totalMinutes" to it.pickupMinutes + it.dropoffMinutes,
                "totalMiles" to it.pickupMiles + it.dropoffMiles
            )
        },
        "costs" to if (status == "costs_unavailable" || costs == null) null else mapOf(
            "mpg" to costs.mpg,
            "gasPricePerGallon" to costs.gasPrice,
            "source" to if (costs.source == "Manual") "manual" else "provider",
            "quoteAt" to quoteAtMillis
        ),
        "calculation" to profit?.takeIf { status == "calculated" }?.let {
            mapOf(
                "gasCost" to it.gasCost,
                "grossHourly" to it.grossHourly,
                "netHourly" to it.netHourly
            )
        },
        "alerts" to mapOf(
            "multipleTrips" to alerts.multipleTrips,
            "multipleRiders" to alerts.multipleRiders,
            "multipleDestinations" to alerts.multipleDestinations,
            "stopCount" to alerts.stopCount,
            "label" to alerts.label
        ),
        "location" to location
    )
}
