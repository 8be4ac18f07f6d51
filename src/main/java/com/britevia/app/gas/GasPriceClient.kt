/*
 * Queries the HERE fuel-station endpoint around a coordinate and reduces the JSON reply to a
 * single GasQuote. fetch builds the request, opens an HttpURLConnection and passes the response
 * body to parse. parse filters every station's prices and keeps the nearest station's usable one.
 * Each failure path throws IllegalStateException with a message that points the user to a manual
 * price.
 */
package com.britevia.app.gas

import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.time.Instant
import java.util.Locale
import org.json.JSONObject

/** Fetches nearby regular-gas prices from HERE; automatic prices require a configured API key. */
class GasPriceClient(private val apiKey: String) {
    fun fetch(latitude: Double, longitude: Double): GasQuote {
        // A blank key fails here with IllegalStateException, before any network call is made.
        check(apiKey.isNotBlank()) {
            "Automatic pricing needs a configured HERE Fuel Prices API key. Use a manual price meanwhile."
        }
        val area = URLEncoder.encode("circle:$latitude,$longitude;r=10000", "UTF-8")
        val key = URLEncoder.encode(apiKey, "UTF-8")
        val url = URI("https://fuel.hereapi.com/v3/stations?in=$area&fuelTypes=2&apiKey=$key").toURL()
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            // Redirects are not followed, so a 3xx reply counts as a failure at the status check
            // below.
            instanceFollowRedirects = false
        }
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK)
                error("Gas price service unavailable (${connection.responseCode}). Use a manual price.")
            return parse(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    internal fun parse(body: String): GasQuote {
        val stations = JSONObject(body).getJSONArray("stations")
        val candidates = buildList {
            for (i in 0 until stations.length()) {
                val station = stations.getJSONObject(i)
                val prices = station.optJSONArray("prices") ?: continue
                for (p in 0 until prices.length()) {
                    val price = prices.getJSONObject(p)
                    if (price.optString("currency") != "USD" || price.optString("fuelType") != "2") continue
                    // Rewrites a trailing offset such as +0530 into +05:30 so that Instant.parse
                    // can accept it; unparseable timestamps drop the price.
                    val modifiedText = price.optString("modified").replace(Regex("([+-]\\d{2})(\\d{2})$"), "$1:$2")
                    val modified = runCatching { Instant.parse(modifiedText) }.getOrNull() ?: continue
                    val ageSeconds = Instant.now().epochSecond - modified.epochSecond
                    // Keeps only prices from the last 172,800 seconds (48 hours); future
                    // timestamps give a negative age and are skipped too.
                    if (ageSeconds !in 0L..172_800L) continue
                    // optDouble yields NaN when the field is missing, which the finiteness check
                    // below rejects.
                    val value = price.optDouble("price")
                    val perGallon = when (price.optString("unit").lowercase(Locale.ROOT)) {
                        "gal", "gallon", "usgal", "us-gallon" -> value
                        "l", "liter", "litre" -> value * 3.785411784
                        else -> continue
                    }
                    if (!perGallon.isFinite() || perGallon <= 0.0) continue
                    // A station without a distance gets Double.MAX_VALUE, so it wins only if no
                    // other candidate exists.
                    add(station.optDouble("distance", Double.MAX_VALUE) to GasQuote(
                        perGallon,
                        "HERE · ${station.optString("name", "Nearby station")} · regular · $modified"))
                }
            }
        }
        // Picks the smallest distance; on ties, minByOrNull keeps the earliest candidate.
        return candidates.minByOrNull { it.first }?.second
            ?: error("No recent local regular-gas quote in USD. Enter a manual price.")
    }
}
