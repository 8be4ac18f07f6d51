/*
 * Main screen that first requires a ready cloud session, then shows a detection status card, a
 * grid of quick actions and a monthly calendar of logged offers with per-day charts. Shared
 * mutable fields (month, day, net, notice, fetching) are written on the main thread and read back
 * by refreshStatus and renderHistory when they redraw. Storage reads and the gas-price request run
 * on the single background executor and hand their results back through runOnUiThread. A
 * self-reposting runnable redraws the status once a second between onResume and onPause. onCreate
 * must assign settings and store before the other methods use them, which is why several methods
 * check isInitialized first.
 */
package com.britevia.app

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.location.LocationManager
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.accessibility.AccessibilityManager
import android.widget.EditText
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.britevia.app.capture.CaptureStatus
import com.britevia.app.capture.OfferAccessibilityService
import com.britevia.app.cloud.AccountActivity
import com.britevia.app.cloud.Cloud
import com.britevia.app.cloud.Membership
import com.britevia.app.cloud.SubscriptionActivity
import com.britevia.app.data.LoggedOffer
import com.britevia.app.data.OfferStore
import com.britevia.app.data.Settings
import com.britevia.app.gas.GasPriceClient
import com.britevia.app.gas.GasQuote
import com.britevia.app.ui.OfferChart
import com.britevia.app.ui.Theme
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors

class MainActivity : Activity() {
    /**
     * Single thread, so history loads, gas requests and the final store close run one at a time in
     * the order they were submitted.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var settings: Settings
    private lateinit var history: LinearLayout
    private lateinit var store: OfferStore
    private lateinit var page: LinearLayout
    private lateinit var statusCard: LinearLayout
    private lateinit var statusPill: TextView
    private lateinit var statusText: TextView
    /**
     * month selects which calendar grid is drawn and day selects which offers are loaded; both are
     * restored from saved state in onCreate.
     */
    private var month = YearMonth.now()
    private var day = LocalDate.now()
    /**
     * True shows net hourly rates in the chart and list, false shows gross.
     */
    private var net = true
    /**
     * One-line message appended under the status text by refreshStatus; each action overwrites the
     * previous message.
     */
    private var notice = ""
    /**
     * Set while a location or gas lookup is in flight so refreshGas does not start a second one;
     * cleared by the timeout, each failure branch and applyGasResult.
     */
    private var fetching = false
    /**
     * Kept so onDestroy can cancel a pending location request.
     */
    private var locationCancel: CancellationSignal? = null

    // Incremented on every history load so stale results are dropped.
    private var historyVersion = 0

    /**
     * Redraws the status card and schedules itself again one second later, so it keeps running
     * until its callbacks are removed in onPause or onDestroy.
     */
    private val statusRefresh = object : Runnable {
        override fun run() {
            refreshStatus()
            handler.postDelayed(this, 1_000L)
        }
    }

    /**
     * Locale.US keeps a period as the decimal separator on every device; for example 4.5 becomes
     * "$4.50".
     */
    private fun money(n: Double): String = String.format(Locale.US, "$%.2f", n)

    private fun number(n: Double): String = String.format(Locale.US, "%.2f", n)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a ready cloud session the account screen replaces this one, and onCreate returns
        // before settings, store and the views are assigned.
        if (!Cloud.ready(this)) {
            startActivity(Intent(this, AccountActivity::class.java))
            finish()
            return
        }
        settings = Settings(this)
        store = OfferStore(this)
        // Saved strings are the toString forms written in onSaveInstanceState, so parse reads them
        // back; with no saved state the fields keep today's values.
        month = savedInstanceState?.getString("month")?.let { YearMonth.parse(it) } ?: month
        day = savedInstanceState?.getString("day")?.let { LocalDate.parse(it) } ?: day
        net = savedInstanceState?.getBoolean("net", true) ?: true

        val (root, content) = Theme.screen(this)
        page = content
        // Pads the root by the system bars and display cutout so content is not drawn under them;
        // the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener { view, windowInsets ->
            val insets = windowInsets.getInsets(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
            )
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom)
            windowInsets
        }
        setContentView(root)
        page.addView(Theme.header(this, getString(R.string.app_name), "Know what each offer earns."))

        statusCard = Theme.card(this)
        // Placeholder text until the first refreshStatus call replaces the text and colors.
        statusPill = Theme.pill(this, "Checking…", 0xFFE3F0FD.toInt(), 0xFF1565C0.toInt())
        statusText = Theme.muted(this, "")
        statusCard.addView(statusPill)
        statusCard.addView(statusText)
        page.addView(statusCard)

        page.addView(Theme.title(this, "Quick actions", 18f))
        page.addView(
            Theme.actionGrid(
                this,
                listOf(
                    Triple("Offer detection", "🎯", 0xFFE6F6EC.toInt() to 0xFF0B3D2E.toInt()),
                    Triple("Test overlay", "👁", 0xFFE3F0FD.toInt() to 0xFF1565C0.toInt()),
                    Triple("Vehicle & gas", "🚗", 0xFFFFF3D6.toInt() to 0xFF14201B.toInt()),
                    Triple("Subscription", "💳", 0xFFF3E5F5.toInt() to 0xFF7B1FA2.toInt()),
                    Triple("My profile", "👤", 0xFFFFF0DC.toInt() to 0xFF14201B.toInt()),
                    Triple("Sync offers", "🔄", 0xFFE6F6EC.toInt() to 0xFF0B3D2E.toInt()),
                ),
            ) { index ->
                when (index) {
                    // Index is the position in the list above, so reordering that list changes
                    // which action runs. Detection settings open only after consent; otherwise the
                    // consent dialog is shown first.
                    0 -> if (settings.consent) openDetectionSettings() else consent()
                    1 -> {
                        if (!settings.consent) {
                            consent()
                        } else {
                            // The result of preview() picks the notice, and refreshStatus shows it
                            // right away.
                            notice = if (OfferAccessibilityService.preview()) {
                                "DEMO: $4.59 · 18 min · 4.9 mi · 30 MPG · $3.50/gal. Not saved to history."
                            } else {
                                "Reader is not connected. Open Accessibility settings and turn Rideshare Rate off, then on."
                            }
                            refreshStatus()
                        }
                    }
                    2 -> showSettings()
                    3 -> startActivity(Intent(this, SubscriptionActivity::class.java))
                    4 -> {
                        // The profile screen replaces this activity, which is finished.
                        startActivity(Intent(this, AccountActivity::class.java))
                        finish()
                    }
                    else -> {
                        // Sync is only requested here; the notice reports the request and this
                        // branch does not reload history.
                        Cloud.sync(this)
                        notice = "Offer synchronization requested."
                        refreshStatus()
                    }
                }
            },
        )

        page.addView(Theme.title(this, "Offer history", 18f))
        history = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page.addView(history)
        page.addView(
            Theme.muted(
                this,
                "Net deducts fuel only. Rates use estimated pickup + trip time and distance. USD • miles • US gallons.",
            ),
        )
    }

    override fun onResume() {
        super.onResume()
        // onCreate may have returned early without assigning settings, and nothing below can run
        // in that case.
        if (!this::settings.isInitialized) return
        if (!Cloud.ready(this)) {
            startActivity(Intent(this, AccountActivity::class.java))
            finish()
            return
        }
        // Each return to the screen syncs, refreshes membership, redraws the status and reloads
        // the selected day.
        Cloud.sync(this)
        Membership.refresh()
        refreshStatus()
        loadHistory()
        // Removing first keeps a single statusRefresh chain if onResume runs again before onPause
        // has removed it.
        handler.removeCallbacks(statusRefresh)
        handler.postDelayed(statusRefresh, 1_000L)
        // Automatic gas refresh runs on resume only when manual pricing is off, consent was given,
        // the last automatic update is more than six hours old (6 * 60 * 60 * 1000 = 21,600,000
        // ms) and coarse location is already granted; permission is never requested from here.
        if (!settings.manual && settings.consent && System.currentTimeMillis() - settings.autoTime > 6 * 60 * 60 * 1_000L &&
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            refreshGas()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("month", month.toString())
        outState.putString("day", day.toString())
        outState.putBoolean("net", net)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        // Stops the once-a-second status redraw while the screen is not in the foreground.
        handler.removeCallbacks(statusRefresh)
        super.onPause()
    }

    private fun openDetectionSettings() {
        // If starting the accessibility settings screen throws, the user gets manual navigation
        // steps instead.
        runCatching { startActivity(Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)) }.onFailure {
            notice = "Open phone Settings → Accessibility → Installed apps → Rideshare Rate."
            refreshStatus()
        }
    }

    private fun refreshStatus() {
        // Called from the timer and from callbacks that may fire before onCreate has built the
        // views.
        if (!this::statusPill.isInitialized) return
        val manager = getSystemService(AccessibilityManager::class.java)
        // Detection counts as enabled when any enabled accessibility service belongs to this
        // package.
        val enabled = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            .any { it.resolveInfo.serviceInfo.packageName == packageName }
        val configured = settings.costs() != null
        // The first matching case wins: missing consent, then service not enabled, then a live
        // reader, else a fallback. The reader counts as live only when CaptureStatus reports
        // connected and its heartbeat is at most 5,000 ms old. A heartbeat at 100,000 ms read at
        // 104,000 ms passes; read at 105,001 ms it fails.
        val message = when {
            !settings.consent -> "Tap Offer detection to allow offer reading."
            !enabled -> "In Accessibility → Installed apps, switch Rideshare Rate On, then return here."
            CaptureStatus.connected &&
                SystemClock.elapsedRealtime() - CaptureStatus.heartbeat <= 5_000L -> CaptureStatus.message
            else -> "Permission is enabled, but the reader is not connected. Turn Rideshare Rate off and on in Accessibility settings."
        }
        // The pill has three states: live with costs, live without costs, and off. Live needs both
        // consent and an enabled service, whatever the reader heartbeat says.
        val live = enabled && settings.consent
        statusPill.text = when {
            live && configured -> "● Detection on"
            live -> "● Detection on — set costs"
            else -> "○ Detection off"
        }
        val (fill, ink) = when {
            live && configured -> 0xFFE6F6EC.toInt() to 0xFF0B3D2E.toInt()
            live -> 0xFFFFF3D6.toInt() to 0xFF14201B.toInt()
            else -> 0xFFFDE8EC.toInt() to 0xFFCD0027.toInt()
        }
        // Builds a throwaway pill only to reuse its background on the existing pill view.
        statusPill.background = Theme.pill(this, "", fill, ink).background
        statusPill.setTextColor(ink)
        // Status text is the message, the last captured offer lines and the visual status. The
        // notice and any stored capture error follow, each on its own line and only when nonempty.
        statusText.text = buildString {
            append(message)
            append("\n")
            append(CaptureStatus.lastOffer)
            append("\n")
            append(CaptureStatus.lastUber)
            append("\n")
            append(CaptureStatus.visual)
            if (notice.isNotEmpty()) append("\n").append(notice)
            val error = settings.prefs.getString("captureError", "")!!
            if (error.isNotEmpty()) append("\n").append(error)
        }
    }

    private fun consent() {
        AlertDialog.Builder(this)
            .setTitle("Allow offer reading?")
            .setMessage(getString(R.string.accessibility_disclosure))
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Agree & open settings") { _, _ ->
                settings.consent = true
                // Records which consent version was accepted, alongside the consent flag, before
                // opening settings.
                settings.prefs.edit().putInt("accessibilityVersion", Settings.ACCESSIBILITY_CONSENT_VERSION).apply()
                openDetectionSettings()
            }
            .show()
    }

    private fun showSettings() {
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                Theme.dp(this@MainActivity, 22),
                Theme.dp(this@MainActivity, 8),
                Theme.dp(this@MainActivity, 22),
                Theme.dp(this@MainActivity, 8),
            )
        }
        // Fields are prefilled with stored values, or left empty when a value is null.
        val mpg = field(form, "Vehicle efficiency (MPG, US gallons)", settings.mpg?.toString().orEmpty())
        val manual = Switch(this).apply {
            text = "Use my manual gas price"
            isChecked = settings.manual
        }
        form.addView(manual)
        // The price field is editable only while the manual switch is on; the listener below keeps
        // the two in step.
        val price = field(form, "Gas price ($ / US gallon)", settings.gasPrice?.toString().orEmpty()).apply {
            isEnabled = manual.isChecked
        }
        manual.setOnCheckedChangeListener { _, enabled -> price.isEnabled = enabled }
        form.addView(
            Theme.muted(
                this,
                "Automatic: nearest recent regular-gas quote within 10 km. Refreshes while this app is open. Manual mode always takes priority.",
            ),
        )
        form.addView(Theme.muted(this, "Current source: ${settings.source}"))
        // No HERE key is configured in this build.
        if (BuildConfig.HERE_API_KEY.isBlank()) {
            form.addView(
                Theme.muted(
                    this,
                    "Automatic pricing is not configured in this build. See the project README for HERE setup.",
                ),
            )
        }
        form.addView(Theme.title(this, "Hourly rate colors", 17f))
        val red = field(form, "Red at or below ($/hr)", settings.thresholds.redMaximum.toString())
        val green = field(form, "Green at or above ($/hr)", settings.thresholds.greenMinimum.toString())
        form.addView(Theme.muted(this, "Rates between these limits are orange. Gross and Net are colored independently. Net deducts gasoline only."))
        // Reset only rewrites the two fields; nothing is stored until Save passes validation.
        form.addView(
            Theme.outlineButton(this, "Reset colors to defaults") {
                red.setText("15")
                green.setText("20")
            },
        )

        // The positive button gets a null listener here and a real one in onShowListener, so a
        // failed validation leaves the dialog open instead of dismissing it.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Vehicle, gas & colors")
            .setView(ScrollView(this).apply { addView(form) })
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Save", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Checks run in order and stop at the first failure, marking that field's error.
                // MPG must be a finite number above zero, the price is checked only when manual is
                // on, red must be zero or more, and green must exceed red. For example, red 15
                // with green 15 is rejected, while red 15 with green 20 is saved.
                val mpgValue = mpg.text.toString().toDoubleOrNull()
                val priceValue = price.text.toString().toDoubleOrNull()
                if (mpgValue == null || !mpgValue.isFinite() || mpgValue <= 0.0) {
                    mpg.error = "Enter a positive MPG"
                    return@setOnClickListener
                }
                if (manual.isChecked && (priceValue == null || !priceValue.isFinite() || priceValue <= 0.0)) {
                    price.error = "Enter a positive price"
                    return@setOnClickListener
                }
                val redValue = red.text.toString().toDoubleOrNull()
                val greenValue = green.text.toString().toDoubleOrNull()
                if (redValue == null || !redValue.isFinite() || redValue < 0.0) {
                    red.error = "Enter a nonnegative rate"
                    return@setOnClickListener
                }
                if (greenValue == null || !greenValue.isFinite() || greenValue <= redValue) {
                    green.error = "Green must be greater than red"
                    return@setOnClickListener
                }
                // When manual is off, the price value is unchecked and may be null; it is passed
                // as-is.
                settings.save(mpgValue, priceValue, manual.isChecked)
                settings.saveThresholds(redValue, greenValue)
                dialog.dismiss()
                refreshStatus()
                // Choosing automatic pricing asks for agreement to share approximate location,
                // then either requests coarse location or starts the lookup directly.
                if (!manual.isChecked) {
                    AlertDialog.Builder(this)
                        .setTitle("Use approximate location?")
                        .setMessage("Your approximate location is sent to HERE to find nearby regular-gas prices. No ride data is sent.")
                        .setNegativeButton("Not now", null)
                        .setPositiveButton("Continue") { _, _ ->
                            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                                PackageManager.PERMISSION_GRANTED
                            ) {
                                // 21 is the request code that onRequestPermissionsResult matches.
                                requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 21)
                            } else {
                                refreshGas()
                            }
                        }
                        .show()
                }
            }
        }
        dialog.show()
    }

    /**
     * Adds a label and a decimal number input to parent and returns the input so it can be read
     * later; without the signed flag the keyboard accepts no minus sign.
     */
    private fun field(parent: LinearLayout, label: String, initial: String): EditText {
        parent.addView(Theme.body(this, label))
        return Theme.input(this, label).apply {
            setText(initial)
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            parent.addView(this)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request 21 is handled. A grant starts the gas lookup; a denial or an empty result
        // leaves a notice pointing to manual pricing.
        if (requestCode == 21 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            refreshGas()
        } else if (requestCode == 21) {
            notice = "Location denied. You can enter a manual gas price."
            refreshStatus()
        }
    }

    private fun refreshGas() {
        // Returns silently when a lookup is already running or manual pricing is on.
        if (fetching || settings.manual) return
        // No HERE key is configured in this build.
        if (BuildConfig.HERE_API_KEY.isBlank()) {
            notice = "Automatic gas pricing needs HERE setup. Manual pricing is available."
            refreshStatus()
            return
        }
        // Permission is checked again because callers reach this method from resume, the settings
        // dialog and the permission result.
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        val locations = getSystemService(LocationManager::class.java)
        if (!locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            notice = "Enable device location or enter a manual price."
            refreshStatus()
            return
        }
        // From here fetching stays true until the timeout, a failure branch or applyGasResult
        // clears it.
        fetching = true
        notice = "Finding a local gas price…"
        refreshStatus()
        val cancel = CancellationSignal().also { locationCancel = it }
        // If no location arrives within 20 seconds, the request is cancelled and the user is told
        // to retry by saving settings.
        val timeout = Runnable {
            cancel.cancel()
            fetching = false
            notice = "Location timed out. Use a manual price or retry by saving settings."
            refreshStatus()
        }
        handler.postDelayed(timeout, 20_000L)
        try {
            // The callback runs on the main thread through mainExecutor. It removes the timeout
            // first, then ignores a result that arrives after cancellation.
            locations.getCurrentLocation(LocationManager.NETWORK_PROVIDER, cancel, mainExecutor) { location ->
                handler.removeCallbacks(timeout)
                if (cancel.isCanceled) return@getCurrentLocation
                val place = location ?: run {
                    fetching = false
                    notice = "Location unavailable. Enter a manual price."
                    refreshStatus()
                    return@getCurrentLocation
                }
                // The network request runs on the io thread, and runCatching captures any failure,
                // so applyGasResult always receives a Result to report.
                io.execute {
                    val result = runCatching {
                        GasPriceClient(BuildConfig.HERE_API_KEY).fetch(place.latitude, place.longitude)
                    }
                    runOnUiThread { applyGasResult(result) }
                }
            }
        } catch (e: SecurityException) {
            // A SecurityException from getCurrentLocation is handled like the other failures: the
            // timeout is removed, fetching is cleared and a notice is shown.
            handler.removeCallbacks(timeout)
            fetching = false
            notice = "Location permission unavailable."
            refreshStatus()
        }
    }

    private fun applyGasResult(result: Result<GasQuote>) {
        // Drops results delivered after the activity was destroyed.
        if (isDestroyed) return
        fetching = false
        // The quote is stored even if manual mode was turned on in the meantime; the notice then
        // says the manual price stays active. A failure with no message falls back to a generic
        // text.
        result.onSuccess { quote ->
            settings.quote(quote.price, quote.source)
            notice = if (settings.manual) {
                "Manual gas price remains active."
            } else {
                "Local regular gas: ${money(quote.price)} / gallon"
            }
        }.onFailure { notice = it.message ?: "Gas price lookup failed. Enter a manual price." }
        refreshStatus()
    }

    private fun loadHistory() {
        historyVersion++
        val version = historyVersion
        // Day is captured before leaving the main thread, since day can change while the query
        // runs.
        val selected = day
        io.execute {
            // Reads the set of days with offers and the selected day's offers in one task; a
            // failure in either shows the storage message instead.
            val result = runCatching { store.days() to store.forDay(selected.toString()) }
            runOnUiThread {
                if (isDestroyed || version != historyVersion) return@runOnUiThread
                result.onSuccess { (days, offers) -> renderHistory(days, offers) }
                    .onFailure {
                        history.removeAllViews()
                        history.addView(Theme.body(this, "History could not be loaded. Check device storage."))
                    }
            }
        }
    }

    private fun renderHistory(days: Set<String>, offers: List<LoggedOffer>) {
        // Rebuilds the whole card on each call, including when only the gross/net toggle changes.
        history.removeAllViews()
        val card = Theme.card(this)
        card.addView(
            LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(Theme.outlineButton(this@MainActivity, "‹") {
                    // The month arrows change only the displayed month; day stays selected and
                    // loadHistory redraws around it.
                    month = month.minusMonths(1)
                    loadHistory()
                }.apply {
                    layoutParams = LinearLayout.LayoutParams(
                        Theme.dp(this@MainActivity, 52),
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply { setMargins(0, 0, 0, 0) }
                })
                addView(Theme.title(this@MainActivity, month.format(DateTimeFormatter.ofPattern("MMMM yyyy")), 18f).apply {
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                        gravity = Gravity.CENTER_VERTICAL
                    }
                })
                addView(Theme.outlineButton(this@MainActivity, "›") {
                    month = month.plusMonths(1)
                    loadHistory()
                }.apply {
                    layoutParams = LinearLayout.LayoutParams(
                        Theme.dp(this@MainActivity, 52),
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply { setMargins(0, 0, 0, 0) }
                })
            },
        )
        val weekdays = GridLayout(this).apply { columnCount = 7 }
        listOf("M", "T", "W", "T", "F", "S", "S").forEach { label ->
            weekdays.addView(Theme.muted(this, label).apply { gravity = Gravity.CENTER }, GridLayout.LayoutParams().apply {
                width = 0
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
            })
        }
        // leading is the number of blank cells before day 1 in a Monday-first week: a month
        // starting on Wednesday has dayOfWeek value 3, so it gets 2 blanks.
        val leading = month.atDay(1).dayOfWeek.value - 1
        // Cells are rounded up to whole weeks. With 31 days and 2 leading blanks, (31 + 2 + 6) / 7
        // = 5 rows, or 35 cells. Cell index 2 maps to day 1, and cells outside 1..31 stay blank
        // and unclickable.
        repeat(((month.lengthOfMonth() + leading + 6) / 7) * 7) { index ->
            val number = index - leading + 1
            val date = if (number in 1..month.lengthOfMonth()) month.atDay(number) else null
            // days holds date strings from the store, matched against the toString of each cell's
            // date.
            val hasOffers = date != null && date.toString() in days
            weekdays.addView(
                TextView(this).apply {
                    text = if (date == null) "" else "${date.dayOfMonth}${if (hasOffers) " •" else ""}"
                    textSize = 14f
                    gravity = Gravity.CENTER
                    minHeight = Theme.dp(this@MainActivity, 44)
                    setTypeface(typeface, if (hasOffers) Typeface.BOLD else Typeface.NORMAL)
                    setTextColor(if (hasOffers) 0xFF0B3D2E.toInt() else 0xFF5F6B64.toInt())
                    // Only the cell equal to the selected day gets a filled background; the others
                    // are transparent.
                    background = Theme.pill(
                        this@MainActivity,
                        "",
                        if (date == day) 0xFFFFF3D6.toInt() else Color.TRANSPARENT,
                        0xFF14201B.toInt(),
                    ).background
                    contentDescription = "$date${if (hasOffers) ", offers available" else ", no offers"}"
                    // Tapping a date selects it and reloads; blank cells get no listener.
                    if (date != null) setOnClickListener {
                        day = date
                        loadHistory()
                    }
                },
                GridLayout.LayoutParams().apply {
                    width = 0
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                },
            )
        }
        card.addView(weekdays)

        card.addView(Theme.title(this, day.format(DateTimeFormatter.ofPattern("EEE, MMM d, yyyy")), 19f))
        card.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // average() of an empty list is NaN, so takeIf turns a day with no rated offers
                // into null and the figure shows a dash.
                val averageGross = offers.mapNotNull { it.profit?.grossHourly }.average().takeIf { it.isFinite() }
                val averageNet = offers.mapNotNull { it.profit?.netHourly }.average().takeIf { it.isFinite() }
                addView(Theme.moneyFigure(this@MainActivity, averageGross?.let(::money) ?: "—", "avg gross $/hr"))
                addView(Theme.moneyFigure(this@MainActivity, averageNet?.let(::money) ?: "—", "avg net $/hr", 0xFF00A651.toInt()))
            },
        )
        // Offers without a profit are counted here but left out of both averages.
        card.addView(Theme.muted(this, "${offers.size} offers · ${offers.count { it.profit == null }} without rates"))

        val mode = RadioGroup(this).apply { orientation = LinearLayout.HORIZONTAL }
        val gross = RadioButton(this).apply { id = View.generateViewId(); text = "Gross $/hr" }
        val netButton = RadioButton(this).apply { id = View.generateViewId(); text = "Net $/hr" }
        mode.addView(gross)
        mode.addView(netButton)
        mode.check(if (net) netButton.id else gross.id)
        // Switching mode redraws from the data already loaded instead of querying the store again;
        // the choice is kept in net across reloads and saved state.
        mode.setOnCheckedChangeListener { _, id ->
            net = id == netButton.id
            renderHistory(days, offers)
        }
        card.addView(mode)
        if (offers.isEmpty()) {
            card.addView(Theme.body(this, "No offers logged for this day. Days with data have a dot."))
        } else {
            card.addView(
                HorizontalScrollView(this).apply {
                    addView(
                        OfferChart(this@MainActivity, offers, net) { log ->
                            details(log)
                        },
                    )
                },
            )
            card.addView(Theme.muted(this, "Tap a bar for trip details. Swipe the chart for more offers. Gray dots indicate unavailable rates."))
            // One row per offer in list order; when the chosen rate is missing, the row shows the
            // offer's status instead.
            offers.forEachIndexed { index, log ->
                val rate = if (net) log.profit?.netHourly else log.profit?.grossHourly
                // The timestamp is in epoch milliseconds and is shown in the device time zone.
                val time = Instant.ofEpochMilli(log.timestamp).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("h:mm a"))
                card.addView(Theme.outlineButton(this@MainActivity,
                    "${index + 1} · $time · ${rate?.let { money(it) + " / hr" } ?: log.status}",) { details(log) })
            }
        }
        history.addView(card)
    }

    private fun details(log: LoggedOffer) {
        // Each section appears only when its part of the log is present; the raw captured text is
        // shown only when no profit was computed.
        val message = buildString {
            log.offer?.let {
                append(
                    "Gross offer: ${money(it.amount)}\n" +
                        "Total time: ${number(it.minutes)} minutes\n" +
                        "Total distance: ${number(it.miles)} miles\n",
                )
                append(
                    "Pickup: ${number(it.pickupMinutes)} min / ${number(it.pickupMiles)} mi\n" +
                        "Drop-off: ${number(it.dropoffMinutes)} min / ${number(it.dropoffMiles)} mi\n",
                )
            }
            log.profit?.let {
                append(
                    "Deducted gas: ${money(it.gasCost)}\n" +
                        "Gross: ${money(it.grossHourly)} / hr\n" +
                        "Net: ${money(it.netHourly)} / hr\n",
                )
            }
            log.costs?.let { append("MPG used: ${it.mpg}\nGas price used: ${it.gasPrice} / US gal\nSource: ${it.source}\n") }
            if (log.profit == null) append("\n${log.status}. No estimated values were substituted.\n\nCaptured text:\n${log.raw}")
        }
        AlertDialog.Builder(this)
            .setTitle("Offer details")
            .setMessage(message)
            .setPositiveButton("Close", null)
            .show()
    }

    override fun onDestroy() {
        // Cancels a pending location request and drops every posted runnable, including the status
        // timer and the location timeout.
        locationCancel?.cancel()
        handler.removeCallbacksAndMessages(null)
        // The store close is queued behind any running history load on the single thread; shutdown
        // still lets queued tasks finish but accepts no new ones.
        io.execute { if (this::store.isInitialized) store.close() }
        io.shutdown()
        super.onDestroy()
    }
}
