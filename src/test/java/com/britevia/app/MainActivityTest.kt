/*
 * Drives MainActivity under Robolectric with a freshly signed-in account, clicking its tiles and
 * reading its views by their text. One test walks the detection status through consent, the
 * system's enabled-service list and the reader's heartbeat. Another checks the vehicle and gas
 * form's validation and saved values. A third seeds OfferStore and checks the history calendar,
 * averages, rows and details dialog. Static fields such as those of CaptureStatus are shared
 * across the tests in one run, so each test sets the ones it relies on.
 */
package com.britevia.app

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.AlertDialog
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.britevia.app.capture.CaptureStatus
import com.britevia.app.capture.OfferAccessibilityService
import com.britevia.app.core.Calculator
import com.britevia.app.core.Costs
import com.britevia.app.core.Offer
import com.britevia.app.core.RateThresholds
import com.britevia.app.data.OfferStore
import com.britevia.app.data.Settings
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A fresh account is readied first, because a signed-out launch hands over to the account
     * screen instead of showing this one.
     */
    private fun start(): MainActivity {
        readyAccount(app)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    /** Waits for the history's background load to show a TextView reading [text]. */
    private fun MainActivity.await(text: String) {
        // Up to 500 rounds of idling and 10 ms sleeps give the background load about 5 s of real
        // time, and each round runs what it posted to the main looper.
        repeat(500) {
            idle()
            if (views(window.decorView).any { it is TextView && it.text.toString() == text }) return
            Thread.sleep(10)
        }
        throw AssertionError("No \"$text\"")
    }

    /** The status pill's text and the status text under it. */
    private fun MainActivity.pillAndText() = views(window.decorView).filterIsInstance<TextView>().let { it[2].text.toString() to it[3].text.toString() }

    /** Lets a second pass, the status refresh period, and checks the pill and the status text. */
    private fun MainActivity.status(pill: String, text: String) {
        // idleFor advances the paused main looper's clock by one second and runs whatever falls
        // due, including the periodic status refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val (p, t) = pillAndText()
        assertEquals(pill, p)
        assertTrue(t, t.startsWith(text) && "\nLast offer: L\n" in t)
    }

    @Test
    fun statusDetectionConsentAndTestOverlay() {
        // No reader left connected by an earlier test; the service enabled nowhere.
        Robolectric.setupService(OfferAccessibilityService::class.java).run { onServiceConnected(); onDestroy() }
        val accessibility = shadowOf(app.getSystemService(AccessibilityManager::class.java))
        accessibility.setEnabledAccessibilityServiceList(emptyList())
        CaptureStatus.lastOffer = "Last offer: L"
        val main = start()
        main.status("○ Detection off", "Tap Offer detection to allow offer reading.")
        assertEquals(0xFFCD0027.toInt(), views(main.window.decorView).filterIsInstance<TextView>()[2].currentTextColor)

        main.click("🎯\nOffer detection")
        assertEquals(main.getString(R.string.accessibility_disclosure), shadowOf(dialog()).message)
        // Accepting the disclosure stores consent and accessibilityVersion 1 and opens the system
        // accessibility settings, as the next three checks show.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(Settings(app).consent)
        assertEquals(1, Settings(app).prefs.getInt("accessibilityVersion", 0))
        assertEquals(ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).nextStartedActivity.action)
        // Consent alone keeps detection off while the service is not enabled, and the text now
        // gives the settings path instead.
        main.status("○ Detection off", "In Accessibility → Installed apps, switch Rideshare Rate On")

        main.click("👁\nTest overlay")
        assertTrue("\nReader is not connected." in main.pillAndText().second)

        // The service switched on and connected: its heartbeat keeps beating each second.
        accessibility.setEnabledAccessibilityServiceList(listOf(AccessibilityServiceInfo().apply {
            // The enabled entry names this app's package, which is what lets the status count the
            // service as switched on.
            resolveInfo = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = app.packageName } }
        }))
        val service = Robolectric.setupService(OfferAccessibilityService::class.java).apply { onServiceConnected() }
        // The "set costs" suffix shows only while no costs are saved, and saving 30 MPG at $3.50 a
        // gallon removes it on the next refresh.
        main.status("● Detection on — set costs", "Reader connected. Waiting for an offer.")
        Settings(app).save(30.0, 3.5, true)
        main.status("● Detection on", "Reader connected.")
        main.click("👁\nTest overlay")
        // $4.59 over 18 minutes is 4.59 / 0.3 h = $15.30 gross per hour, the figure the service
        // test reads from the demo overlay.
        assertTrue("\nDEMO: $4.59 · 18 min" in main.pillAndText().second)
        // A reader whose heartbeat stopped more than 5 s ago no longer counts as connected.
        service.onDestroy()
        // Setting the flag by hand shows that the flag alone does not count as connected once the
        // heartbeat is more than 5 s old.
        CaptureStatus.connected = true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        main.status("● Detection on", "Permission is enabled, but the reader is not connected.")
        CaptureStatus.connected = false
    }

    @Test
    fun vehicleAndGasValidatesAndSaves() {
        val main = start()
        main.click("🚗\nVehicle & gas")
        val form = dialog()
        // The destructuring needs at least four EditTexts in the form, in this order; with fewer
        // it throws.
        val (mpg, price, red, green) = views(form.window!!.decorView).filterIsInstance<EditText>()
        assertEquals(listOf("Vehicle efficiency (MPG, US gallons)", "Gas price ($ / US gallon)", "Red at or below ($/hr)", "Green at or above ($/hr)"),
            listOf(mpg, price, red, green).map { it.hint.toString() })
        // A refused save leaves the dialog showing, and the isShowing checks rely on this.
        fun save() = form.getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { idle() }

        mpg.setText("0")
        price.setText("3.5")
        save()
        assertTrue(form.isShowing)
        assertEquals("Enter a positive MPG", mpg.error)

        mpg.setText("30")
        // Equal red and green limits are refused, matching the RateThresholds rule that green must
        // be above red.
        red.setText("20")
        green.setText("20")
        save()
        assertTrue(form.isShowing)
        assertEquals("Green must be greater than red", green.error)
        // Reset restores the default limits of 15 and 20.
        views(form.window!!.decorView).first { it is Button && it.text == "Reset colors to defaults" }.performClick()
        assertEquals(listOf("15", "20"), listOf(red, green).map { it.text.toString() })

        red.setText("18")
        green.setText("24")
        save()
        assertFalse(form.isShowing)
        assertEquals(Costs(30.0, 3.5, "Manual"), Settings(app).costs())
        assertEquals(RateThresholds(18.0, 24.0), Settings(app).thresholds)
    }

    @Test
    fun historyCalendarAveragesRowsAndDetails() {
        readyAccount(app)
        val today = LocalDate.now()
        // Keeps the second day in the current month: on the 1st it is the 2nd, and on any other
        // day it is the day before.
        val other = if (today.dayOfMonth == 1) today.plusDays(1) else today.minusDays(1)
        fun at(d: LocalDate) = d.atTime(9, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // 20 minutes, 6 miles, $15: gross $45.00/hr, net $42.90/hr at 30 MPG and $3.50/gal.
        val offer = Offer(15.0, 5.0, 1.0, 15.0, 5.0)
        val costs = Costs(30.0, 3.5, "Manual")
        OfferStore(app).apply {
            save(at(today), "$today", "$15.00 today", offer, costs, Calculator.calculate(offer, costs), "Calculated", "{}")
            // This offer is saved with no costs or profit, so its row shows "Costs not set" and
            // its day's averages show "—".
            save(at(other), "$other", "$15.00 other day", offer, null, null, "Costs not set", "{}")
            close()
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Days that hold offers carry a "•". Today's gross and net averages and its single row
        // must appear, and the row first shows the net rate.
        listOf("${today.dayOfMonth} •", "${other.dayOfMonth} •", "$45.00", "$42.90", "1 · 9:30 AM · $42.90 / hr").forEach { main.await(it) }
        main.click("Gross $/hr")
        main.await("1 · 9:30 AM · $45.00 / hr")

        main.click("${other.dayOfMonth} •")
        listOf("1 · 9:30 AM · Costs not set", "—").forEach { main.await(it) }
        main.click("1 · 9:30 AM · Costs not set")
        assertEquals("Offer details", shadowOf(dialog()).title)
        val details = shadowOf(dialog()).message.toString()
        assertTrue(details, "Gross offer: $15.00" in details && details.endsWith("Captured text:\n$15.00 other day"))
    }
}
