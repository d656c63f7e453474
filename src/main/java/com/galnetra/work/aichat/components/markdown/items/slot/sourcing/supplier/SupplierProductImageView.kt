/*
 * Shows a product image with 8dp rounded corners, sized as a square by its width, and draws a
 * faint dark rounded layer over it whenever an image is present. A null or empty URL clears the
 * image. A URL equal to the current one is not loaded again. Any other URL clears the old image
 * before the new load starts.
 */
package com.galnetra.work.aichat.components.markdown.items.slot.sourcing.supplier

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import com.galnetra.android.image.RoundImageView
import unnamed.AppUtils

class SupplierProductImageView : RoundImageView {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // The same radius is used for the corner clipping and for the overlay below, so their
        // corners line up.
        cornerRadius = AppUtils.dpToPx(8)
        setRadius(cornerRadius)
    }

    private val cornerRadius: Float

    override fun load(url: String?) {
        if (url.isNullOrEmpty()) {
            setImageResource(0)
            return
        }
        // A repeated URL returns before the image is cleared, so rebinding the same product keeps
        // the picture already shown.
        if (url == this.url) {
            return
        }
        // Clearing first keeps the previous image from staying visible while the new one loads.
        setImageResource(0)
        super.load(url)
    }

    private val overlayPaint = Paint().apply {
        // ARGB color: black with a low alpha, so the overlay only slightly darkens the image.
        color = 0x0A000000
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The overlay is skipped when there is no drawable, so an empty view stays blank.
        if (drawable != null) {
            canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), cornerRadius, cornerRadius, overlayPaint)
        }
    }

    // square image: the height follows the width
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height spec from the parent is ignored entirely.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }

}
