/*
 * Checks when Settings.costs() has a price: a manual price, or a provider quote less than a day
 * old.
 */
package com.britevia.app.data

import com.britevia.app.core.Costs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test fun costsNeedAManualPriceOrAFreshQuote() {
        val settings = Settings(RuntimeEnvironment.getApplication())
        // Starts from empty preferences so that costs() begins at null.
        settings.prefs.edit().clear().commit()
        assertNull(settings.costs())
        settings.save(30.0, 3.5, true)
        assertEquals(Costs(30.0, 3.5, "Manual"), settings.costs())
        settings.save(30.0, null, false)
        assertNull(settings.costs())
        settings.quote(3.2, "HERE · S1")
        assertEquals(Costs(30.0, 3.2, "HERE · S1"), settings.costs())
        // 86,400,001 ms is one day plus 1 ms, just past the age costs() accepts.
        settings.prefs.edit().putLong("autoTime", System.currentTimeMillis() - 86_400_001L).commit()
        assertNull(settings.costs())
    }
}
