/*
 * Scans lower-cased text with fixed regular expressions to flag bundled trips, shared riders,
 * multiple destinations and a stop count. analyze gathers these flags and also calls label. label
 * tests the same patterns in a set priority order and returns a two-line banner or a count banner,
 * or null when nothing matches.
 */
package com.britevia.app.core

import java.util.Locale

object StopDetector {
    fun analyze(text: String): AlertInfo {
        val clean = text.lowercase(Locale.ROOT)
        val multipleTrips = Regex("""\buber\s*x\s*\(\s*[2-9]\s*\)|\btrip\s+bundle\b|\baccept\s+[2-9]\s+trips?\b""").containsMatchIn(clean)
        val multipleRiders = Regex("""\b(?:multiple riders|multi[- ]rider|uberx share|uber share|shared ride)\b""").containsMatchIn(clean)
        val multipleDestinations = Regex("""\bmultiple\s+destinations?\b""").containsMatchIn(clean)
        // Takes the first one- or two-digit number before "stop" or "stops", so "2 extra stops"
        // gives 2; the count is null when there is no such number.
        val count = Regex("""\b([1-9]\d?)\s+(?:extra\s+|additional\s+)?stops?\b""").find(clean)?.groupValues?.get(1)?.toInt()
        return AlertInfo(multipleTrips, multipleRiders, multipleDestinations, count, label(text))
    }

    fun label(text: String): String? {
        val clean = text.lowercase(Locale.ROOT)
        if (Regex("""\buber\s*x\s*\(\s*[2-9]\s*\)|\btrip\s+bundle\b|\baccept\s+[2-9]\s+trips?\b""").containsMatchIn(clean)) return "MULTIPLE\nTRIPS"
        // This is checked before riders, so a text naming both drop-offs and pick-ups reports
        // extra stops; analyze has no matching flag for this pattern.
        if (Regex("""\b[1-9]\d?\s+drop[- ]?offs?\s*,?\s*[1-9]\d?\s+pick[- ]?ups?\b""").containsMatchIn(clean)) return "EXTRA\nSTOPS"
        if (Regex("""\b(?:multiple riders|multi[- ]rider|uberx share|uber share|shared ride)\b""").containsMatchIn(clean)) return "MULTIPLE\nRIDERS"
        if (Regex("""\bmultiple\s+destinations?\b""").containsMatchIn(clean)) return "MULTIPLE\nDESTINATIONS"
        val stopCount = Regex("""\b([1-9]\d?)\s+(?:extra\s+|additional\s+)?stops?\b""")
            .find(clean)?.groupValues?.get(1)?.toInt()
        if (stopCount != null) {
            val unit = if (stopCount == 1) "STOP" else "STOPS"
            return "$stopCount $unit"
        }
        // Reached only when no numeric stop count was found.
        if (Regex("""\b(multiple stops|multi-stop|additional stop|extra stop|stop added)\b""").containsMatchIn(clean)) return "EXTRA\nSTOPS"
        return null
    }

    data class AlertInfo(
        val multipleTrips: Boolean,
        val multipleRiders: Boolean,
        val multipleDestinations: Boolean,
        val stopCount: Int?,
        val label: String?
    )
}
