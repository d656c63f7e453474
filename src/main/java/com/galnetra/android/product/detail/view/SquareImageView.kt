package com.galnetra.android.product.detail.view

import android.content.Context
import android.util.AttributeSet
import com.alibaba.intl.android.picture.widget.LoadableImageView

/**
 * A [LoadableImageView] that always measures itself as a square:
 * height = measured width.
 */
class SquareImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LoadableImageView(context, attrs, defStyleAttr) {

    /**
     * Height takes the width spec's size, not the measured width. For example, an EXACTLY width of
     * 720 px gives an exact height of 720 px, whatever the image's own size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        // Force height == width so the ImageView is always a square
        val squareHeight = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY)
        super.onMeasure(widthMeasureSpec, squareHeight)
    }
}
