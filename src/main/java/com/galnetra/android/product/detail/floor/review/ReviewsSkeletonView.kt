/*
 * Draws a fixed-height placeholder of grey rounded blocks for a reviews area, and can pulse their
 * opacity. onMeasure fixes the height from the same dimension fields that onDraw uses to stack the
 * blocks, so the two must change together. startAnimation runs an endless animator whose listener
 * writes shimmerAlpha, pushes it into the shared paint and redraws. stopAnimation, also called on
 * detach, cancels it and leaves the blocks fully opaque.
 */
package com.galnetra.android.product.detail.floor.review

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

class ReviewsSkeletonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    // 背景画笔
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ColorHelper.adjustColor(ContextCompat.getColor(context, R.color.skeleton_background))
        style = Paint.Style.FILL
    }

    // Dimension
    private val horizontalMargin = ScreenUtils.dp2px(16f)
    private val marginVertical = ScreenUtils.dp2px(12f)
    private val rect1Height = ScreenUtils.dp2px(40f)
    private val rect2Height = ScreenUtils.dp2px(27f)
    private val rect2Width = ScreenUtils.dp2px(200f)

    private val rect3Height = ScreenUtils.dp2px(110f)
    private val rect3Width = ScreenUtils.dp2px(280f)
    /**
     * Four 12 dp gaps (above, between and below the three rows) plus the row heights: 48 + 40 + 27
     * + 110 = 225 dp.
     */
    private val totalHeight = marginVertical * 4 + rect1Height + rect2Height + rect3Height
    private val rect3RightMargin = ScreenUtils.dp2px(8f)
    private val cornerRadius = ScreenUtils.dp2px(8f).toFloat()

    // 动画
    private val shimmerAnimator = ValueAnimator.ofFloat(0.3f, 1f, 0.3f).apply {
        duration = 1500
        repeatCount = ValueAnimator.INFINITE
        addUpdateListener { animation ->
            shimmerAlpha = animation.animatedValue as Float
            updatePaintAlpha()
            invalidate()
        }
    }

    // 动画透明度
    private var shimmerAlpha = 0.3f

    // 用于减少对象创建
    private val tempRect = RectF()

    private fun updatePaintAlpha() {
        // Maps the 0..1 fraction onto the paint's 0..255 alpha and truncates it: 0.3 gives 76 and
        // 1 gives 255.
        val alpha = (shimmerAlpha * 255).toInt()
        backgroundPaint.alpha = alpha
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels the endlessly repeating animator so that it stops invalidating a view that has
        // left the window.
        stopAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val rect1Left = horizontalMargin.toFloat()
        val rect1Top = marginVertical.toFloat()
        // tempRect is reused for every block, so drawing creates no new objects.
        tempRect.set(
            rect1Left,
            rect1Top,
            (width - horizontalMargin).toFloat(),
            rect1Top + rect1Height
        )

        canvas.drawRoundRect(tempRect, cornerRadius, cornerRadius, backgroundPaint)

        val rect2Left = rect1Left
        val rect2Top = rect1Top + rect1Height + marginVertical
        tempRect.set(
            rect2Left,
            rect2Top,
            rect2Left + rect2Width,
            rect2Top + rect2Height,
        )

        canvas.drawRoundRect(tempRect, cornerRadius, cornerRadius, backgroundPaint)

        // The second block of the bottom row starts 8 dp to the right of the 280 dp first block.
        val rect3LastRightX = rect1Left + rect3Width + rect3RightMargin
        val rect3Top = rect2Top + rect2Height + marginVertical
        tempRect.set(
            rect1Left,
            rect3Top,
            rect1Left + rect3Width,
            rect3Top + rect3Height,
        )

        canvas.drawRoundRect(tempRect, cornerRadius, cornerRadius, backgroundPaint)

        // The right edge runs cornerRadius past the view width, so the right rounded corners fall
        // off the canvas and the block looks cut off at the edge.
        tempRect.set(
            rect3LastRightX,
            rect3Top,
            width.toFloat() + cornerRadius,
            rect3Top + rect3Height,
        )

        canvas.drawRoundRect(tempRect, cornerRadius, cornerRadius, backgroundPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // The height spec is ignored: the view always takes totalHeight, and only the width
        // follows the parent.
        setMeasuredDimension(width, totalHeight)
    }

    fun startAnimation() {
        shimmerAnimator?.start()
    }

    fun stopAnimation() {
        shimmerAnimator.cancel()
        // After the cancel, alpha is set to 1 so the blocks stay fully opaque instead of frozen at
        // whatever step the pulse had reached.
        shimmerAlpha = 1f
        updatePaintAlpha()
        invalidate()
    }
}
