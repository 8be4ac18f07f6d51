/*
 * Holds one logged offer reading with its raw text; the parsed offer, costs and profit may each be
 * null.
 */
package com.britevia.app.data

import com.britevia.app.core.Costs
import com.britevia.app.core.Offer
import com.britevia.app.core.Profit

data class LoggedOffer(
    val id: Long,
    val timestamp: Long,
    val day: String,
    val raw: String,
    val offer: Offer?,
    val costs: Costs?,
    val profit: Profit?,
    val status: String
)
