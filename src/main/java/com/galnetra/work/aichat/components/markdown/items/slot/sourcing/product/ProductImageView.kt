/*
 * Keeps the rounded image square by reusing its measured width as its height.
 */
package com.galnetra.work.aichat.components.markdown.items.slot.sourcing.product

import android.content.Context
import android.util.AttributeSet
import com.galnetra.android.image.RoundImageView

class ProductImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RoundImageView(context, attrs, defStyleAttr) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // After the parent measures, a 300px width gives 300×300, whatever height the spec asked
        // for.
        val size = measuredWidth
        setMeasuredDimension(size, size)
    }
}
