package com.britevia.app.core

object OfferParser {
    private val money =
        Regex("""(?<![\w$])\$\s*((?:\d{1,3}(?:,\d{3})+|\d+)(?:\.\d{2})?)(?![\d.,])""")
    private val leg =
        Regex("""(?<![\w.])(?:(\d+(?:\.\d+)?)\s*(?:hours?|hrs?|h)\s*)?(?:(\d+(?:\.\d+)?)\s*(?:minutes?|mins?|min)\b\s*)?(?:away\s*)?[(:•·▪∙-]?\s*(\d+(?:\.\d+)?)\s*(mi(?:les?)?|km)\b""", RegexOption.IGNORE_CASE)
    private val includedPriority =
        Regex(
            """\+\s*\$\s*\d+(?:\.\d{2})?\s+included\s+for\s+priority\b(?:\s+pickup\b)?""",
            RegexOption.IGNORE_CASE
        )

    fun looksLikeOffer(text: String): Boolean =
        money.containsMatchIn(text) && Regex(
            """\b(accept|match|exclusive|trip radar|add to queue)\b""",
            RegexOption.IGNORE_CASE
        ).containsMatchIn(text)

    fun parse(text: String): Offer? {
        // OCR may read the digit 1 as 'l', 'I' or '|'. Only digit runs directly
        // before hour or minute units are corrected, so other text stays as read.
        val timeDigits = Regex(
            """(?<![a-zA-Z0-9])[0-9lI|]+(?=\s*(?:hours?|hrs?|h|minutes?|mins?|min)\b)"""
        )
        val timeSafe = text.replace(timeDigits) { match ->
            match.value
                .replace('l', '1')
                .replace('I', '1')
                .replace('|', '1')
        }.replace(
            Regex("""(?i)(?<![a-z0-9])[lI|](?=\s*(?:hours?|hrs?|h)\b)"""),
            "1"
        )
        // Gross and net hourly lines and the gas line, as the overlay shows them, are removed so
        // their dollar figures are not taken as the fare.
        val normalized = timeSafe.replace("""(?im)\b(?:(?:Gross|Net)\s*:?\s*\$\s*[0-9,.]+\s*/\s*hr|Gas\s*\$\s*[0-9,.]+)\b""".toRegex(), " ").replace('\u00A0', ' ').replace('\n', ' ')
            .replace(includedPriority, " ")
        // On these screens, bonus and per-hour figures would otherwise add a second dollar amount.
        val clean = if (Regex(
                "(?i)\\b(?:lyft|add to queue)\\b"
            ).containsMatchIn(normalized)
        ) normalized.replace(
            "(?i)\\bincl(?:uded)?\\.?\\s*\\$\\s*[0-9,.]+\\s+in\\s+bonuses\\b".toRegex(),
            " "
        ).replace(
            "(?i)\\$\\s*[0-9,.]+\\s*/\\s*(?:hr|hour)\\b".toRegex(),
            " "
        ) else normalized
        if (!looksLikeOffer(clean)) return null
        // A whole-dollar amount of 100 or more without cents is not taken as
        // a fare; such screens are rejected.
        if (money.findAll(clean).any {
                !it.groupValues[1].contains('.') &&
                    it.groupValues[1].replace(",", "").toDouble() >= 100.0
            }
        ) return null
        fun amountValue(it: MatchResult) = it.groupValues[1].replace(",", "").toDouble()
        val amounts = money.findAll(clean).map { amountValue(it) }.toList()
        fun hasUnits(it: MatchResult) =
            it.groupValues[1].isNotEmpty() || it.groupValues[2].isNotEmpty()
        // Distances with no time are dropped, and exactly one fare and two legs are required.
        val legs = leg.findAll(clean).filter(::hasUnits).toList()
        if (amounts.size != 1 || legs.size != 2) return null
        fun minutes(index: Int) =
            (legs[index].groupValues[1].toDoubleOrNull() ?: 0.0) * 60 +
                (legs[index].groupValues[2].toDoubleOrNull() ?: 0.0)
        fun miles(index: Int) =
            legs[index].groupValues[3].toDouble() /
                if (legs[index].groupValues[4].equals("km", true)) 1.609344 else 1.0
        val offer = Offer(
            amounts[0],
            minutes(0),
            miles(0),
            minutes(1),
            miles(1)
        )
        return if (
            offer.minutes > 0 && offer.minutes.isFinite() &&
            offer.miles.isFinite()
        ) offer else null
    }
}
