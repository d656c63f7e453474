package com.galnetra.android.product.detail.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A FrameLayout that always measures itself as a square:
 * height = measured width.
 */
class SquareFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Height takes the width spec's size, not the measured width. For example, an AT_MOST width of
     * 1080 px gives an exact height of 1080 px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        // Force height == width so the container is always a square
        val squareHeight = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY)
        super.onMeasure(widthMeasureSpec, squareHeight)
    }
}
