/*
 * Builds the block as a vertical LinearLayout holding the language label and then a
 * CappedScrollView, which wraps a HorizontalScrollView around the code TextView, so code scrolls
 * both ways inside the height cap. setCodeBlock fills the label and the code.
 * setCodeHeightUnlimited sets the cap to 0, which CappedScrollView reads as no cap.
 */
package com.galnetra.work.aichat.components.markdown.items.codeblock

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * A fenced code block: an optional language label above the code, which keeps its lines (no
 * wrapping, scrolls sideways) in a monospace face. The code area is capped in height and scrolls
 * inside the cap, unless setCodeHeightUnlimited() lets it grow with the code.
 */
class MarkdownCodeBlockView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val density = context.resources.displayMetrics.density
    private val languageView = TextView(context).apply {
        textSize = 12f
        visibility = GONE
    }
    private val codeView = TextView(context).apply {
        typeface = Typeface.MONOSPACE
        textSize = 13f
        // Long lines stay unwrapped, so the TextView can grow wider than the screen and the
        // HorizontalScrollView has something to scroll.
        setHorizontallyScrolling(true)
        setTextIsSelectable(true)
    }
    private val horizontal = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = true
        addView(codeView)
    }
    private val vertical = CappedScrollView(context).apply {
        // The cap is in pixels: at density 2.0 the 360 dp cap is 720 px.
        maxHeightPx = (MAX_CODE_HEIGHT_DP * density).toInt()
        addView(horizontal)
    }

    init {
        orientation = VERTICAL
        val pad = (8 * density).toInt()
        setPadding(pad, pad, pad, pad)
        addView(languageView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(vertical, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setCodeBlock(code: String, language: String?) {
        // A null or whitespace-only language gives an empty label, and the label view goes GONE so
        // it takes no space.
        val label = language?.trim().orEmpty()
        languageView.text = label
        languageView.visibility = if (label.isEmpty()) GONE else VISIBLE
        // Only trailing newlines are stripped, so "a\n\n" shows as "a". Leading and inner newlines
        // are kept.
        codeView.text = code.trimEnd('\n')
    }

    fun setCodeHeightUnlimited() {
        // The cap is only read in onMeasure, so requestLayout is needed for the change to take
        // effect.
        vertical.maxHeightPx = 0
        vertical.requestLayout()
    }

    private class CappedScrollView(context: Context) : ScrollView(context) {
        /** 0 = no cap. */
        var maxHeightPx = 0

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // When capped, the parent's height spec is replaced by AT_MOST maxHeightPx. With a 720
            // px cap, 300 px of code measures 300 px, while 1500 px of code measures 720 px and
            // scrolls.
            val spec = if (maxHeightPx > 0) {
                MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST)
            } else {
                heightMeasureSpec
            }
            super.onMeasure(widthMeasureSpec, spec)
        }
    }

    private companion object {
        const val MAX_CODE_HEIGHT_DP = 360
    }
}
