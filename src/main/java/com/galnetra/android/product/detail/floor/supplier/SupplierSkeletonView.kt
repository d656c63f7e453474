/*
 * Draws a placeholder of rounded rectangles while supplier content loads, pulsing their opacity.
 * The fixed dimensions below define six rows that onDraw lays out from top to bottom. onMeasure
 * reports a height derived from the same values, so both must change together. The owner calls
 * startAnimation to begin the pulse; stopAnimation, which also runs on detach, cancels it and
 * leaves the shapes fully opaque.
 */
package com.galnetra.android.product.detail.floor.supplier

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import com.alibaba.intl.android.header.utils.ScreenUtils
import unnamed.ColorHelper

class SupplierSkeletonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ColorHelper.skeletonColor(ContextCompat.getColor(context, R.color.skeleton_background))
        style = Paint.Style.FILL
    }

    private val horizontalMargin = ScreenUtils.dp2px(16f)
    private val marginVertical = ScreenUtils.dp2px(12f)
    
    private val range1Height = ScreenUtils.dp2px(60f)
    private val range1RightMargin = ScreenUtils.dp2px(8f)
    
    private val range2Height = ScreenUtils.dp2px(28f)
    private val range2Width = ScreenUtils.dp2px(280f)
    
    private val range3Height = ScreenUtils.dp2px(28f)
    private val range3Width = ScreenUtils.dp2px(200f)
    
    private val range4Height = ScreenUtils.dp2px(340f)
    
    private val range5Width = ScreenUtils.dp2px(150f)
    private val range5Height = range2Height
    private val range5RightMargin = ScreenUtils.dp2px(8f)
    
    private val cornerRadius = ScreenUtils.dp2px(8f).toFloat()
    
    /**
     * Six rows plus seven vertical gaps: 7×12 + 60 + 28 + 28 + 340 + 28×2 = 596 dp. range5Height
     * equals range2Height, so it counts for the second row as well as for the two bottom rows.
     */
    private val skeletonHeight = marginVertical * 7 + range1Height + range5Height + range3Height + range4Height + range5Height * 2

    /**
     * Animates alpha from 0.3 up to 1.0 and back over 1.5 seconds and repeats until cancelled;
     * each frame updates the paint and redraws.
     */
    private var shimmerAnimator: ValueAnimator = ValueAnimator.ofFloat(0.3f, 1.0f, 0.3f).apply {
        duration = 1500L
        repeatCount = ValueAnimator.INFINITE
        addUpdateListener { animator ->
            val value = animator.animatedValue as Float
            shimmerAlpha = value
            updatePaintAlpha()
            invalidate()
        }
    }

    private var shimmerAlpha = 0.3f

    private val tempRect = RectF()

    /**
     * Replaces the alpha of the paint's color, so 0.3 gives 76 and 1.0 gives 255.
     */
    private fun updatePaintAlpha() {
        paint.alpha = (shimmerAlpha * 255).toInt()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels the infinite animator so it stops invalidating a view that is no longer
        // attached; reattaching does not restart it.
        stopAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        val left = horizontalMargin.toFloat()
        var currentY = marginVertical.toFloat()

        // One shared RectF is reset for every shape, so drawing a frame allocates nothing. The
        // first row is a 60dp square followed by a bar that stretches to the right margin.
        tempRect.set(left, currentY, left + range1Height, currentY + range1Height)
        canvas.drawRoundRect(tempRect, cornerRadius, cornerRadius, paint)

        tempRect.set(
            left + range1Height + range1RightMargin,
            currentY,
            width.toFloat() - horizontalMargin,
            currentY + range1Height
        )
        canvas.drawRoundRect(tempRect, cornerRadius, cornerRadius, paint)

        currentY += marginVertical + range1Height
        // The second and third rows have fixed widths, 280dp and 200dp, whatever the view's width.
        tempRect.set(left, currentY, left + range2Width, currentY + range2Height)
        canvas.drawRoundRect(tempRect, cornerRadius, cornerRadius, paint)

        currentY += marginVertical + range2Height
        tempRect.set(left, currentY, left + range3Width, currentY + range3Height)
        canvas.drawRoundRect(tempRect, cornerRadius, cornerRadius, paint)

        currentY += marginVertical + range3Height
        tempRect.set(
            left,
            currentY,
            width.toFloat() - horizontalMargin,
            currentY + range4Height
        )
        canvas.drawRoundRect(tempRect, cornerRadius, cornerRadius, paint)

        currentY += marginVertical + range4Height
        tempRect.set(left, currentY, left + range5Width, currentY + range5Height)
        canvas.drawRoundRect(tempRect, cornerRadius, cornerRadius, paint)

        // The second block of this row starts 8dp after the first and has the same 150dp width, so
        // it ends 308dp past the left margin.
        tempRect.set(
            left + range5Width + range5RightMargin,
            currentY,
            left + range5Width * 2 + range5RightMargin,
            currentY + range5Height
        )
        canvas.drawRoundRect(tempRect, cornerRadius, cornerRadius, paint)

        currentY += marginVertical + range5Height
        tempRect.set(left, currentY, left + range5Width, currentY + range5Height)
        canvas.drawRoundRect(tempRect, cornerRadius, cornerRadius, paint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height spec is ignored: the view takes the full offered width and the fixed skeleton
        // height.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, skeletonHeight)
    }

    fun startAnimation() {
        shimmerAnimator.start()
    }

    fun stopAnimation() {
        shimmerAnimator.cancel()
        shimmerAlpha = 1.0f
        updatePaintAlpha()
        invalidate()
    }
}
