/*
 * Paints a TextView's text with a two-color linear gradient by setting a LinearGradient shader on
 * its paint. The gradient is rebuilt whenever the colors or angle change and whenever the view
 * gets a nonzero size. A post from the constructor makes a first attempt once the view has been
 * queued for layout. While width or height is not positive, applyGradient does nothing, so
 * settings made earlier take effect on the next size change. clearGradient removes the shader and
 * returns to the plain text color.
 */
package com.galnetra.android.text

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import kotlin.math.cos
import kotlin.math.sin

/**
 * Accio 渐变色文字控件
 *
 * 实现 CSS 渐变 linear-gradient(81.34deg, #1EAD6F, #19AE9D) 效果
 *
 * 使用方式：
 * ```
 * val gradientTextView = AccioGradientTextView(context)
 * gradientTextView.setGradientColors(
 *     startColor = 0xFF1EAD6F.toInt(),  // #1EAD6F
 *     endColor = 0xFF19AE9D.toInt(),    // #19AE9D
 *     cssAngle = 81.34f
 * )
 * ```
 */
class AccioGradientTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    companion object {
        // CSS 渐变角度（线性渐变方向角度）
        private const val DEFAULT_CSS_ANGLE = 81.34f
        
        // 默认渐变颜色
        private const val DEFAULT_START_COLOR = 0xFF1EAD6F.toInt()  // #1EAD6F
        private const val DEFAULT_END_COLOR = 0xFF19AE9D.toInt()    // #19AE9D
    }

    // 渐变相关配置
    private var startColor = DEFAULT_START_COLOR
    private var endColor = DEFAULT_END_COLOR
    private var cssAngle = DEFAULT_CSS_ANGLE
    /**
     * Reported by isGradientApplied. It is set only when a shader was actually installed and reset
     * by clearGradient.
     */
    private var isGradientApplied = false

    init {
        // 在视图准备好后应用渐变
        post {
            applyGradient()
        }
    }

    /**
     * 应用渐变颜色效果
     * 根据 TextView 的实际尺寸动态计算渐变
     */
    private fun applyGradient() {
        val textWidth = width
        val textHeight = height
        
        if (textWidth <= 0 || textHeight <= 0) {
            return
        }

        // 根据 CSS 角度将其转换为弧度
        val angleRadians = Math.toRadians((90 - cssAngle).toDouble())
        
        // 基于角度和控件尺寸计算渐变坐标
        val startX = 0f
        val startY = 0f
        // Both end coordinates scale by width only; height is used just in the size guard. For a
        // 200 px wide view at the default angle, endX is about 197.7 and endY about 30.1. With
        // CLAMP, pixels past the end point keep endColor.
        val endX = textWidth.toFloat() * cos(angleRadians).toFloat()
        val endY = textWidth.toFloat() * sin(angleRadians).toFloat()

        // 创建并应用线性渐变
        val gradient = LinearGradient(
            startX, startY,
            endX, endY,
            startColor,
            endColor,
            Shader.TileMode.CLAMP
        )

        paint.shader = gradient
        isGradientApplied = true
        invalidate()
    }

    /**
     * 清除渐变（恢复单色）
     */
    fun clearGradient() {
        paint.shader = null
        isGradientApplied = false
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) {
            applyGradient()
        }
    }

    /**
     * 设置渐变颜色
     *
     * @param startColor 开始颜色（ARGB）
     * @param endColor 结束颜色（ARGB）
     * @param cssAngle CSS 角度（默认 81.34deg）
     */
    fun setGradientColors(
        startColor: Int,
        endColor: Int,
        cssAngle: Float = DEFAULT_CSS_ANGLE
    ) {
        this.startColor = startColor
        this.endColor = endColor
        this.cssAngle = cssAngle
        applyGradient()
    }

    /**
     * 检查渐变是否已应用
     */
    fun isGradientApplied(): Boolean = isGradientApplied
}
