/*
 * A FrameLayout that inflates a layout holding one text view and exposes setters for its text,
 * size and spacing. Spacing is applied as margins on the text view's layout params, converted from
 * dp to pixels with the display density.
 */
package com.galnetra.android.inquiry

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import com.galnetra.android.app.R

class FreeLimitView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    val textView: AppCompatTextView

    init {
        // attachToRoot is true, so the inflated child is added to this view and findViewById below
        // can find it; textView must be set here before any setter runs.
        LayoutInflater.from(context).inflate(R.layout.accio_layout_free_limit_view, this, true)
        textView = findViewById(R.id.tv_free_limit_text)
    }

    /**
     * Set text size, default sp
     */
    fun setTextSize(size: Float) {
        textView.textSize = size
    }

    /**
     * Set text size with specified unit
     */
    fun setTextSize(unit: Int, size: Float) {
        textView.setTextSize(unit, size)
    }

    /**
     * Set tip text
     */
    fun setTipText(text: String) {
        textView.text = text
    }

    /**
     * Set tip text
     */
    fun setTipText(resId: Int) {
        textView.setText(resId)
    }

    /**
     * Get current tip text
     */
    fun getTipText(): CharSequence {
        return textView.text
    }

    /**
     * Set horizontal padding, unit dp
     */
    fun setHorizontalPadding(paddingDp: Float) {
        val paddingPx = dpToPx(paddingDp).toInt()
        // LayoutParams here is FrameLayout.LayoutParams; the cast holds because the child was
        // inflated into this FrameLayout.
        val layoutParams = textView.layoutParams as LayoutParams
        layoutParams.leftMargin = paddingPx
        layoutParams.rightMargin = paddingPx
        // Reassigning the params makes the view request a new layout so that the margins take
        // effect.
        textView.layoutParams = layoutParams
    }

    /**
     * Set vertical padding, unit dp
     */
    fun setVerticalPadding(paddingDp: Float) {
        val paddingPx = dpToPx(paddingDp).toInt()
        val layoutParams = textView.layoutParams as LayoutParams
        layoutParams.topMargin = paddingPx
        layoutParams.bottomMargin = paddingPx
        textView.layoutParams = layoutParams
    }

    /**
     * Set all padding, unit dp
     */
    fun setTextPadding(horizontalDp: Float, verticalDp: Float) {
        val horizontalPx = dpToPx(horizontalDp).toInt()
        // Sets all four margins in one layout pass instead of calling both single-axis setters.
        val verticalPx = dpToPx(verticalDp).toInt()
        val layoutParams = textView.layoutParams as LayoutParams
        layoutParams.leftMargin = horizontalPx
        layoutParams.topMargin = verticalPx
        layoutParams.rightMargin = horizontalPx
        layoutParams.bottomMargin = verticalPx
        textView.layoutParams = layoutParams
    }

    /**
     * Convert dp to px
     */
    private fun dpToPx(dp: Float): Float {
        // For example, 1.5dp at density 1.5 gives 2.25, which callers truncate to 2px.
        return dp * context.resources.displayMetrics.density
    }
}
