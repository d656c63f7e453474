/*
 * Draws a placeholder avatar: a filled circle in the brand accent color with a text string
 * centered over it, both scaled to the drawable's bounds. CLRoundAvatarView sets it as its
 * background and passes the text in through setText. setText must be called before the first draw,
 * because the text is lateinit.
 */
package com.alibaba.hermes.im.conversationlist.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.galnetra.android.app.R

import unnamed.AppUtils

import kotlin.math.min

/**
 * CL列表的默认头像
 */
internal class CLAvatarDefaultDrawable(context: Context) : Drawable() {

    private lateinit var mText: String

    private var mAlpha: Int = 255

    private val BG_COLOR: Int = ContextCompat.getColor(context, R.color.accio_accent_brand_color)
    private val mPaint = Paint().apply {
        this.style = Paint.Style.FILL
        this.isAntiAlias = true
        this.textAlign = Paint.Align.CENTER
    }

    override fun draw(canvas: Canvas) {
        mPaint.color = BG_COLOR
        // The color's own alpha is combined with the level set through setAlpha. For example, an
        // opaque color at level 128 gives 255 * 128 / 255 = 128.
        mPaint.alpha = Color.alpha(BG_COLOR) * mAlpha / 255
        canvas.drawCircle(
            bounds.centerX().toFloat(),
            bounds.centerY().toFloat(),
            bounds.width() / 2f,
            mPaint
        )
        // The text size is half the shorter side, so bounds of 100 x 80 give a 40px text size.
        mPaint.textSize = min(bounds.width(), bounds.height()) * 0.5f
        mPaint.color = TEXT_COLOR
        mPaint.alpha = Color.alpha(TEXT_COLOR) * mAlpha / 255
        val fontMetrics: Paint.FontMetrics = mPaint.fontMetrics
        // Ascent is negative and descent is positive, so this moves the baseline down to center
        // the glyphs vertically. For example, ascent -30 and descent 8 put the baseline 11px below
        // centerY.
        val baseLineY = bounds.centerY() - (fontMetrics.ascent + fontMetrics.descent) / 2
        canvas.drawText(mText, bounds.centerX().toFloat(), baseLineY, mPaint)
    }

    override fun setAlpha(alpha: Int) {
        mAlpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        mPaint.colorFilter = colorFilter
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    fun setText(text: String) {
        mText = text
        invalidateSelf()
    }

    companion object {
        private val TEXT_COLOR = AppUtils.getColorSafe(R.color.accio_surface_1)
    }
}
