package com.galnetra.work.aichat.paymentguide

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The bubble the chat screen shows above the composer for payment hints: an optional title, an
 * optional message, an action link and a close "x". dismiss() fades it out and removes it from
 * its parent.
 */
class PaymentGuideBubbleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    private val density = context.resources.displayMetrics.density
    private val background = GradientDrawable().apply {
        cornerRadius = 12 * density
        setColor(Color.parseColor("#FF1F2329"))
    }
    private val titleView = TextView(context).apply {
        textSize = 14f
        setTextColor(Color.WHITE)
    }
    private val contentView = TextView(context).apply {
        textSize = 13f
        setTextColor(Color.parseColor("#CCFFFFFF"))
    }
    private val actionView = TextView(context).apply {
        textSize = 13f
        setTextColor(Color.parseColor("#FF7FB2FF"))
    }
    private val closeView = TextView(context).apply {
        text = "\u00D7"
        textSize = 16f
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
    }
    private var dismissed = false

    init {
        setBackground(background)
        val pad = (12 * density).toInt()
        setPadding(pad, pad, pad, pad)
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleView)
            addView(contentView)
            addView(actionView)
        }
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            rightMargin = (24 * density).toInt()
        })
        val closeSize = (24 * density).toInt()
        addView(closeView, LayoutParams(closeSize, closeSize, Gravity.TOP or Gravity.END))
        visibility = INVISIBLE
    }

    /** Empty title or content hides that line. */
    fun bind(title: String, content: String, actionText: String) {
        titleView.text = title
        titleView.visibility = if (title.isEmpty()) GONE else VISIBLE
        contentView.text = content
        contentView.visibility = if (content.isEmpty()) GONE else VISIBLE
        actionView.text = actionText
        actionView.visibility = if (actionText.isEmpty()) GONE else VISIBLE
    }

    /** The quota variant: a light card with dark text. */
    fun applyQuotaStyle() {
        background.setColor(Color.parseColor("#FFFFF4E5"))
        background.setStroke((1 * density).toInt(), Color.parseColor("#FFFFD591"))
        titleView.setTextColor(Color.parseColor("#FF1F2329"))
        contentView.setTextColor(Color.parseColor("#FF1F2329"))
        actionView.setTextColor(Color.parseColor("#FFD46B08"))
        closeView.setTextColor(Color.parseColor("#FF8F959E"))
    }

    fun setOnCloseClick(action: () -> Unit) {
        closeView.setOnClickListener { action() }
    }

    fun setOnActionClick(action: () -> Unit) {
        actionView.setOnClickListener { action() }
    }

    fun playEnterAnimation() {
        if (dismissed) return
        alpha = 0f
        translationY = 8 * density
        visibility = VISIBLE
        animate().alpha(1f).translationY(0f).setDuration(200L).start()
    }

    fun dismiss() {
        if (dismissed) return
        dismissed = true
        animate().cancel()
        animate().alpha(0f).setDuration(150L).withEndAction {
            (parent as? ViewGroup)?.removeView(this)
        }.start()
    }
}
