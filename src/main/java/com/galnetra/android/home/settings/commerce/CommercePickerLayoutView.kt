package com.galnetra.android.home.settings.commerce

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import kotlin.math.min

/**
 * BottomSheet container view for "Settings" commerce pickers.
 *
 * Limits its height to a share of the screen height.
 */
internal class CommercePickerLayoutView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    // When set, the view takes the whole allowed height, and the full screen height
    // while the keyboard is shown
    var fillAvailableHeight: Boolean = false

    // Keep the most recent keyboard visibility (used in onMeasure)
    var keyboardVisible: Boolean = false
        set(value) {
            // Inset callbacks repeat the same value, so unchanged values skip the relayout.
            if (field == value) return
            field = value
            requestLayout()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Share of display height: 1.0 only when filling with the keyboard shown, else 0.7. On a
        // 2400 px display that caps at 2400 or 1680.
        val columns = if (fillAvailableHeight && keyboardVisible) {
            1.0f
        } else {
            0.7f
        }
        // Full display height in pixels, from the display metrics.
        val statusBarHeight = resources.displayMetrics.heightPixels
        val dialogMaxHeight = (statusBarHeight * columns).toInt()
        // EXACTLY forces the capped height when filling; AT_MOST lets shorter content stay
        // shorter.
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(
                // Without a parent limit use the computed height, otherwise the smaller of the two.
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) dialogMaxHeight else min(
                    dialogMaxHeight,
                    MeasureSpec.getSize(heightMeasureSpec)
                ),
                if (fillAvailableHeight) MeasureSpec.EXACTLY else MeasureSpec.AT_MOST
            )
        )
    }
}
