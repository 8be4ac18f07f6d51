/*
 * Custom View that draws one bar per logged offer, in list order, for either the net or the gross
 * hourly rate against a dollar axis. Rates and axis bounds are computed once at construction, so
 * new offers need a new view. onDraw maps values to screen y through yOf. Touch handling records
 * the press point, turns a short tap into a slot index and calls performClick, which forwards the
 * matching offer to the callback.
 */
package com.britevia.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import com.britevia.app.data.LoggedOffer
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/** Native chart with visible negative bars; tapping a bar passes that offer to [selected]. */
class OfferChart(
    context: Context,
    private val offers: List<LoggedOffer>,
    private val net: Boolean,
    private val selected: (LoggedOffer) -> Unit
) : View(context) {
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val left = 62f * density
    private val slot = 30f * density
    private val rates = offers.map { if (net) it.profit?.netHourly else it.profit?.grossHourly }
    /**
     * Rounds down to a multiple of 10 and never rises above 0; a minimum rate of -13 gives -20.
     */
    private val low = floor(min(0.0, rates.filterNotNull().minOrNull() ?: 0.0) / 10.0) * 10.0
    /**
     * Rounds up to a multiple of 10, with a floor of 10; a maximum of 42 gives 50, so high minus
     * low is never zero.
     */
    private val high = max(10.0, ceil((rates.filterNotNull().maxOrNull() ?: 0.0) / 10.0) * 10.0)
    /**
     * tapped stays -1 until the first tap, which makes performClick a no-op before then.
     */
    private var downX = 0f; private var downY = 0f; private var tapped = -1

    init {
        isClickable = true
        contentDescription = "${if (net) "Net" else "Gross"} hourly rates. ${offers.size} offers in chronological order. Details are also available below."
        // Reserves width for at least 8 slots, so three offers still get 8 × 30dp plus margins.
        minimumWidth = (left + slot * max(offers.size, 8) + 20f * density).toInt()
        minimumHeight = (260f * density).toInt()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize(minimumWidth, widthMeasureSpec),
            resolveSize(minimumHeight, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val top = 28f * density
        val bottom = height - 44f * density
        // Linear map in which low lands on bottom and high on top.
        fun yOf(value: Double) = (bottom - (value - low) / (high - low) * (bottom - top)).toFloat()
        paint.textSize = 11f * density
        paint.strokeWidth = 1f * density
        // Five gridlines at quarter steps; for -20..50 they sit at -20, -2.5, 15, 32.5 and 50,
        // with labels printed to whole dollars.
        for (i in 0..4) {
            val value = low + (high - low) * i / 4.0
            paint.color = Color.rgb(221, 225, 228)
            canvas.drawLine(left, yOf(value), width.toFloat(), yOf(value), paint)
            paint.color = Color.DKGRAY
            canvas.drawText("%.0f".format(Locale.US, value), 10f * density, yOf(value) + 4f * density, paint)
        }
        canvas.drawText("$/hr", 10f * density, 15f * density, paint)
        rates.forEachIndexed { i, v ->
            val x = left + slot * (i + 0.5f)
            paint.color = when {
                v == null -> Color.GRAY
                v < 0 -> Color.rgb(184, 47, 51)
                else -> Color.rgb(0xff, 0x80, 0)
            }
            // Offers without a rate get a grey dot on the zero line. Bars span from zero to the
            // value, and the extra density keeps a zero rate visible.
            if (v == null) canvas.drawCircle(x, yOf(0.0), 3f * density, paint)
            else canvas.drawRect(x - 3f * density, min(yOf(v), yOf(0.0)), x + 3f * density,
                max(yOf(v), yOf(0.0)) + density, paint)
            paint.color = Color.DKGRAY
            canvas.drawText("${i + 1}", x - 4f * density, bottom + 17f * density, paint)
        }
        canvas.drawText("Offer order →", left, height - 5f * density, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y; return true }
            MotionEvent.ACTION_UP -> {
                // A release counts as a tap only if it stays within 10dp of the press point on
                // both axes.
                if (abs(event.x - downX) < 10f * density && abs(event.y - downY) < 10f * density) {
                    // Slot index from x; a release 45dp past left gives floor(1.5) = 1, the second
                    // offer. Releases left of the plot give negative indices, which are ignored.
                    tapped = floor((event.x - left) / slot).toInt()
                    if (tapped in offers.indices) performClick()
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> return true
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        // Uses the index from the last tap, so a click with no valid tap does nothing.
        offers.getOrNull(tapped)?.let(selected)
        return true
    }
}
