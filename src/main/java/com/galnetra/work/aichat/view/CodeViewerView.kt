/*
 * A horizontally scrolling box with a rounded, outlined background that shows code in one
 * monospace text view, each line prefixed by a right-aligned line number drawn in a separate
 * colour. The constructor builds the background and the child text view once, and each setCode
 * call rebuilds the whole styled text and replaces what was shown before.
 */
package com.galnetra.work.aichat.view

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.galnetra.android.app.R

import unnamed.AppUtils

class CodeViewerView(context: Context) : HorizontalScrollView(context) {

    private val textView: TextView

    init {
        isHorizontalScrollBarEnabled = false
        val radius = AppUtils.dpToPx(8).toFloat()
        background = GradientDrawable().apply {
            setColor(AppUtils.getColorSafe(R.color.accio_surface_1))
            setStroke(AppUtils.dpToPx(1).toInt(), AppUtils.getColorSafe(R.color.work_outline_neutral))
            cornerRadius = radius
        }
        // Clips the text to the rounded outline of the background, so scrolled text does not draw
        // past the corners.
        clipToOutline = true
        val pad = AppUtils.dpToPx(12).toInt()
        setPadding(pad, pad, pad, pad)
        textView = AppCompatTextView(context).apply {
            typeface = Typeface.MONOSPACE
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
        }
        // A horizontal scroll view measures its child without a width limit, so long lines stay
        // unwrapped and scroll sideways.
        addView(textView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
    }

    fun setCode(code: String) {
        // An empty string gives one empty line numbered 1, and a trailing newline adds a numbered
        // empty last line.
        val lines = code.lines()
        val lineNumberWidth = lines.size.toString().length
        val lineNumberColor = AppUtils.getColorSafe(R.color.accio_on_secondary)
        val ssb = SpannableStringBuilder()
        lines.forEachIndexed { index, line ->
            if (index > 0) ssb.append('\n')
            val lineNum = (index + 1).toString().padStart(lineNumberWidth) + "  "
            // The span covers only the number and its two-space gap, and its exclusive bounds keep
            // the code appended after it in the default text colour.
            val start = ssb.length
            ssb.append(lineNum)
            ssb.setSpan(
                ForegroundColorSpan(lineNumberColor),
                start,
                start + lineNum.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            ssb.append(line)
        }
        textView.text = ssb
    }
}
