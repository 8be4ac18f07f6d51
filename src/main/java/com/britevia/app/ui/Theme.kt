package com.britevia.app.ui

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.britevia.app.R

/** The programmatic look shared by every screen. */
object Theme {
    private const val INK = 0xFF0B3D2E.toInt()
    private const val TEXT = 0xFF14201B.toInt()
    private const val MUTED = 0xFF5F6B64.toInt()
    private const val GROUND = 0xFFF4F6F3.toInt()
    private const val WHITE = 0xFFFFFFFF.toInt()

    fun dp(ctx: Context, value: Int): Int = (value * ctx.resources.displayMetrics.density + 0.5f).toInt()

    private fun rounded(ctx: Context, fill: Int, radius: Int, stroke: Int? = null) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(ctx, radius).toFloat()
        if (stroke != null) setStroke(dp(ctx, 2), stroke)
    }

    private fun spaced(ctx: Context, view: View, top: Int = 6) = view.apply {
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { setMargins(0, dp(ctx, top), 0, dp(ctx, top)) }
    }

    fun screen(activity: Activity): Pair<ScrollView, LinearLayout> {
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 18), dp(activity, 18), dp(activity, 18), dp(activity, 24))
        }
        val root = ScrollView(activity).apply {
            setBackgroundColor(GROUND)
            isFillViewport = true
            addView(content)
        }
        return root to content
    }

    fun header(ctx: Context, title: String, subtitle: String): View = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, dp(ctx, 8), 0, dp(ctx, 12))
        addView(title(ctx, title, 26f).apply { setTextColor(INK) })
        addView(muted(ctx, subtitle))
    }

    fun card(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(ctx, WHITE, 18)
        elevation = dp(ctx, 2).toFloat()
        setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 14))
        spaced(ctx, this, 8)
    }

    fun pill(ctx: Context, text: String, fill: Int, ink: Int): TextView = TextView(ctx).apply {
        this.text = text
        textSize = 14f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(ink)
        background = rounded(ctx, fill, 999)
        setPadding(dp(ctx, 12), dp(ctx, 6), dp(ctx, 12), dp(ctx, 6))
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    fun title(ctx: Context, text: String, sizeSp: Float): TextView = TextView(ctx).apply {
        this.text = text
        textSize = sizeSp
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(TEXT)
        setPadding(0, dp(ctx, 8), 0, dp(ctx, 4))
    }

    fun body(ctx: Context, text: String): TextView = TextView(ctx).apply {
        this.text = text
        textSize = 15f
        setTextColor(TEXT)
        setPadding(0, dp(ctx, 4), 0, dp(ctx, 4))
    }

    fun muted(ctx: Context, text: String): TextView = body(ctx, text).apply {
        textSize = 13f
        setTextColor(MUTED)
    }

    fun input(ctx: Context, label: String): EditText = EditText(ctx).apply {
        hint = label
        textSize = 16f
        setTextColor(TEXT)
        setSingleLine()
        background = rounded(ctx, WHITE, 12, MUTED)
        setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
        spaced(ctx, this, 4)
    }

    private fun button(ctx: Context, text: String, onClick: () -> Unit) = Button(ctx).apply {
        this.text = text
        isAllCaps = false
        textSize = 15f
        setTypeface(typeface, Typeface.BOLD)
        stateListAnimator = null
        setOnClickListener { onClick() }
        spaced(ctx, this)
    }

    fun primaryButton(ctx: Context, text: String, onClick: () -> Unit): Button = button(ctx, text, onClick).apply {
        setTextColor(WHITE)
        background = rounded(ctx, ctx.getColor(R.color.brand_orange), 14)
    }

    fun outlineButton(ctx: Context, text: String, onClick: () -> Unit): Button = button(ctx, text, onClick).apply {
        setTextColor(INK)
        background = rounded(ctx, WHITE, 14, ctx.getColor(R.color.brand_orange))
    }

    fun moneyFigure(ctx: Context, value: String, label: String, colour: Int = INK): View = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        addView(title(ctx, value, 24f).apply { setTextColor(colour) })
        addView(muted(ctx, label))
    }

    fun actionGrid(ctx: Context, items: List<Triple<String, String, Pair<Int, Int>>>, onClick: (Int) -> Unit): View =
        GridLayout(ctx).apply {
            columnCount = 2
            items.forEachIndexed { index, (label, emoji, colours) ->
                addView(TextView(ctx).apply {
                    text = "$emoji\n$label"
                    textSize = 15f
                    gravity = Gravity.CENTER
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(colours.second)
                    background = rounded(ctx, colours.first, 16)
                    minHeight = dp(ctx, 84)
                    setPadding(dp(ctx, 8), dp(ctx, 12), dp(ctx, 8), dp(ctx, 12))
                    isClickable = true
                    setOnClickListener { onClick(index) }
                }, GridLayout.LayoutParams().apply {
                    width = 0
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    setMargins(dp(ctx, 5), dp(ctx, 5), dp(ctx, 5), dp(ctx, 5))
                })
            }
        }
}
