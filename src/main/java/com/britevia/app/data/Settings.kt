/*
 * Reads and writes preferences kept in a file named for the signed-in uid: rate thresholds,
 * consent, mpg and a gas price. The price is either entered manually or taken from a timestamped
 * automatic quote. Values are stored mostly as strings and parsed on each read. costs() combines
 * mpg and the active price into a Costs object, or returns null.
 */
package com.britevia.app.data

import android.content.Context
import android.content.SharedPreferences
import com.britevia.app.cloud.Cloud
import com.britevia.app.core.Costs
import com.britevia.app.core.RateThresholds

class Settings(context: Context) {
    /**
     * The file is chosen at construction, so a Settings made before sign-in keeps reading the
     * signed-out file.
     */
    val prefs: SharedPreferences = context.getSharedPreferences("settings_${Cloud.uid ?: "signed-out"}", Context.MODE_PRIVATE)

    val thresholds: RateThresholds get() {
        val red = prefs.getString("redMaximum", "15")!!.toDouble()
        val green = prefs.getString("greenMinimum", "20")!!.toDouble()
        return RateThresholds(red, green)
    }

    fun saveThresholds(red: Double, green: Double) {
        // Constructing validates the values before they are stored
        RateThresholds(red, green)
        prefs.edit().putString("redMaximum", red.toString()).putString("greenMinimum", green.toString()).apply()
    }

    var consent: Boolean
        get() = prefs.getBoolean("consent", false)
        set(v) = prefs.edit().putBoolean("consent", v).apply()

    val mpg: Double? get() = prefs.getString("mpg", "")!!.toDoubleOrNull()
    val manual: Boolean get() = prefs.getBoolean("manual", true)
    val autoPrice: Double? get() = prefs.getString("autoPrice", "")!!.toDoubleOrNull()
    val autoTime: Long get() = prefs.getLong("autoTime", 0)
    /**
     * Manual mode reads the typed price; otherwise it uses the last automatic quote, which is null
     * if never quoted.
     */
    val gasPrice: Double? get() = if (manual) prefs.getString("manualPrice", "")!!.toDoubleOrNull() else autoPrice
    val source: String get() = if (manual) "Manual" else prefs.getString("autoSource", "Local price unavailable")!!

    fun costs(): Costs? {
        val m = mpg ?: return null
        val p = gasPrice ?: return null
        // An automatic price quote older than one day is treated as unavailable
        if (!manual && System.currentTimeMillis() - autoTime > 86_400_000L) return null
        // Costs may reject the values, and that failure becomes null.
        return runCatching { Costs(m, p, source) }.getOrNull()
    }

    fun save(mpg: Double, price: Double?, manual: Boolean) {
        require(mpg.isFinite() && mpg > 0 && (!manual || (price != null && price.isFinite() && price > 0)))
        val editor = prefs.edit().putString("mpg", mpg.toString()).putBoolean("manual", manual)
        // In automatic mode the stored manual price is left unchanged.
        if (manual) editor.putString("manualPrice", price.toString())
        editor.apply()
    }

    fun quote(price: Double, source: String) = prefs.edit()
        .putString("autoPrice", price.toString()).putString("autoSource", source)
        .putLong("autoTime", System.currentTimeMillis()).apply()
    companion object { const val ACCESSIBILITY_CONSENT_VERSION = 1 }
}
