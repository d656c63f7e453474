/*
 * A CardView that measures itself with its width constraint used for both dimensions, so under an
 * exact width it comes out square.
 */
package com.galnetra.work.aichat.components.markdown.items.slot.sourcing.product

import android.content.Context
import android.util.AttributeSet

import androidx.cardview.widget.CardView

class SquareCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {

    /**
     * The incoming height spec is dropped and CardView measures height under the same mode and
     * size as width; with an AT_MOST width the two sides can still differ if the content does.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 强制宽高相等
        super.onMeasure(widthMeasureSpec, widthMeasureSpec) // 传入相同的即可
    }
}
