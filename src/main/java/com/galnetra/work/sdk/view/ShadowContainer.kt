/*
 * A ConstraintLayout that paints a rounded drop shadow and a filled rounded rectangle behind its
 * children, inset so the shadow fits inside the view's own bounds. Settings come from XML
 * attributes in the constructor or from the public setters, which all go through setShadow.
 * setShadow stores the values, refreshes both paints and recomputes padding. The padding is the
 * caller's content padding plus a shadow inset per side; the applyingShadowPadding flag tells the
 * overridden setPadding whether a call is internal. onDraw rebuilds the content rectangle from the
 * current size and shadow insets on every pass, so it follows resizes without extra hooks.
 */
package com.galnetra.work.sdk.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import com.galnetra.android.app.R
import kotlin.math.ceil
import kotlin.math.max

class ShadowContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Draws the shadow: it fills with the inner fill colour and carries the shadow layer
     * configured in applyShadowLayer.
     */
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    /**
     * Paints the fill on top of the shadow shape, so only the blurred halo of shadowPaint stays
     * visible around it.
     */
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val contentRect = RectF()

    /**
     * Caller-visible padding, kept apart from the shadow insets so it can be restored when the
     * shadow changes.
     */
    private var shadowColor = DEFAULT_SHADOW_COLOR
    private var shadowLeftPadding = 0
    private var shadowTopPadding = 0
    private var shadowRightPadding = 0
    private var shadowBottomPadding = 0
    private var contentPaddingLeft = 0
    private var contentPaddingTop = 0
    private var contentPaddingRight = 0
    private var contentPaddingBottom = 0
    /**
     * True only while updateShadowPadding calls super.setPadding, so the override does not treat
     * that padding as the caller's.
     */
    private var applyingShadowPadding = false

    /**
     * An optional fixed size for the drawn rectangle, centred in the area left inside the shadow
     * insets; zero means fill that area.
     */
    private var innerWidthPx = 0f
    private var innerHeightPx = 0f

    private var cornerRadiusPx = 0f
    private var innerCornerRadiusPx = 0f
    private var shadowDxPx = 0f
    private var shadowDyPx = 0f
    private var shadowBlurPx = 0f

    init {
        // ViewGroups skip onDraw by default, and the shadow is painted there.
        setWillNotDraw(false)
        clipChildren = false
        clipToPadding = false
        // Paint shadow layers on shapes need software rendering on older hardware-accelerated
        // canvases, so the view renders in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        // Padding already present here is taken as the caller's content padding, and
        // updateShadowPadding later adds the shadow insets to it.
        contentPaddingLeft = paddingLeft
        contentPaddingTop = paddingTop
        contentPaddingRight = paddingRight
        contentPaddingBottom = paddingBottom
        var resolvedInnerFillColor = defaultInnerFillColor()

        if (attrs != null) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.ShadowContainer)

            val hasCornerRadius = array.hasValue(R.styleable.ShadowContainer_shadowCornerRadius)
            val hasInnerCornerRadius = array.hasValue(R.styleable.ShadowContainer_innerCornerRadius)
            val cornerRadius = array.getDimension(R.styleable.ShadowContainer_shadowCornerRadius, 0f)
            val innerCornerRadius = array.getDimension(R.styleable.ShadowContainer_innerCornerRadius, 0f)
            innerWidthPx = array.getDimension(R.styleable.ShadowContainer_innerWidth, 0f)
            innerHeightPx = array.getDimension(R.styleable.ShadowContainer_innerHeight, 0f)
            // Each radius falls back to the other when only one is set, e.g. only
            // innerCornerRadius = 12 gives both radii 12.
            cornerRadiusPx = when {
                hasCornerRadius -> cornerRadius
                hasInnerCornerRadius -> innerCornerRadius
                else -> 0f
            }
            innerCornerRadiusPx = when {
                hasInnerCornerRadius -> innerCornerRadius
                hasCornerRadius -> cornerRadius
                else -> 0f
            }
            shadowColor = array.getColor(R.styleable.ShadowContainer_shadowColor, DEFAULT_SHADOW_COLOR)
            shadowDxPx = array.getDimension(R.styleable.ShadowContainer_shadowDx, 0f)
            shadowDyPx = array.getDimension(R.styleable.ShadowContainer_shadowDy, 0f)
            shadowBlurPx = array.getDimension(R.styleable.ShadowContainer_shadowBlur, 0f)
            if (array.hasValue(R.styleable.ShadowContainer_innerFillColor)) {
                resolvedInnerFillColor = array.getColor(R.styleable.ShadowContainer_innerFillColor, resolvedInnerFillColor)
            }
            array.recycle()
        } else {
            innerCornerRadiusPx = cornerRadiusPx
        }

        // The shadow paint uses the fill colour for its own shape, while the shadow colour goes
        // only to the shadow layer.
        shadowPaint.color = resolvedInnerFillColor
        applyShadowLayer()
        backgroundPaint.color = resolvedInnerFillColor
        updateShadowPadding()
    }

    private fun applyShadowLayer() {
        shadowPaint.setShadowLayer(
            shadowBlurPx,
            shadowDxPx,
            shadowDyPx,
            shadowColor
        )
    }

    @ColorInt
    private fun defaultInnerFillColor(): Int {
        // Looks up the named colour resource in the app's own package at runtime; an id of 0 means
        // it does not exist, and then the fill is transparent.
        val colorResId = resources.getIdentifier(
            DEFAULT_INNER_FILL_COLOR_NAME,
            "color",
            context.packageName
        )
        return if (colorResId != 0) {
            context.getColor(colorResId)
        } else {
            Color.TRANSPARENT
        }
    }

    /**
     * External padding is recorded as content padding and re-applied with the shadow insets added;
     * internal calls pass straight to super.
     */
    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        if (applyingShadowPadding) {
            super.setPadding(left, top, right, bottom)
            return
        }
        contentPaddingLeft = left
        contentPaddingTop = top
        contentPaddingRight = right
        contentPaddingBottom = bottom
        updateShadowPadding()
    }

    fun setShadowColor(@ColorInt color: Int) {
        setShadow(shadowColor = color)
    }

    /**
     * Sets both the shadow and inner radius, unlike setInnerCornerRadius, which changes only the
     * fill shape.
     */
    fun setShadowCornerRadius(cornerRadius: Float) {
        setShadow(cornerRadius = cornerRadius, innerCornerRadius = cornerRadius)
    }

    fun setInnerCornerRadius(cornerRadius: Float) {
        setShadow(innerCornerRadius = cornerRadius)
    }

    fun setInnerFillColor(@ColorInt color: Int) {
        setShadow(innerFillColor = color)
    }

    fun setShadowOffset(dx: Float, dy: Float) {
        setShadow(shadowDx = dx, shadowDy = dy)
    }

    fun setShadowBlur(blur: Float) {
        setShadow(shadowBlur = blur)
    }

    /**
     * Each parameter defaults to its current value, so a named argument changes only that setting
     * while the paints and padding are rebuilt from all of them.
     */
    fun setShadow(
        cornerRadius: Float = cornerRadiusPx,
        innerCornerRadius: Float = innerCornerRadiusPx,
        @ColorInt shadowColor: Int = this.shadowColor,
        shadowDx: Float = shadowDxPx,
        shadowDy: Float = shadowDyPx,
        shadowBlur: Float = shadowBlurPx,
        @ColorInt innerFillColor: Int = backgroundPaint.color
    ) {
        cornerRadiusPx = cornerRadius
        innerCornerRadiusPx = innerCornerRadius
        this.shadowColor = shadowColor
        shadowDxPx = shadowDx
        shadowDyPx = shadowDy
        shadowBlurPx = shadowBlur
        shadowPaint.color = innerFillColor
        applyShadowLayer()
        backgroundPaint.color = innerFillColor
        updateShadowPadding()
        invalidate()
    }

    private fun updateContentRect() {
        val left = shadowLeftPadding.toFloat()
        val top = shadowTopPadding.toFloat()
        val right = (width - shadowRightPadding).toFloat()
        val bottom = (height - shadowBottomPadding).toFloat()
        // With neither inner size set, the rectangle fills everything inside the shadow insets.
        if (!(innerWidthPx > 0f) && !(innerHeightPx > 0f)) {
            contentRect.set(left, top, right, bottom)
            return
        }
        val availableWidth = right - left
        val availableHeight = bottom - top
        // Each axis falls back to the available span separately, e.g. width 200, height 100 and
        // insets 8/8/10/12 leave 182 x 80 starting at 8,8. With innerWidth 100 and no inner
        // height, the rectangle runs from 49 to 149 and from 8 to 88.
        val rectWidth = innerWidthPx.takeIf { it > 0f } ?: availableWidth
        val rectHeight = innerHeightPx.takeIf { it > 0f } ?: availableHeight
        val centerX = left + availableWidth / 2f
        val centerY = top + availableHeight / 2f
        contentRect.set(
            centerX - rectWidth / 2f,
            centerY - rectHeight / 2f,
            centerX + rectWidth / 2f,
            centerY + rectHeight / 2f
        )
    }

    private fun updateShadowPadding() {
        // Each side reserves the blur plus any offset that pushes the shadow that way, rounded up.
        // For example, blur 8, dx 2 and dy 4 give left 8, top 8, right 10 and bottom 12.
        shadowLeftPadding = ceil(shadowBlurPx + max(-shadowDxPx, 0f)).toInt()
        shadowTopPadding = ceil(shadowBlurPx + max(-shadowDyPx, 0f)).toInt()
        shadowRightPadding = ceil(shadowBlurPx + max(shadowDxPx, 0f)).toInt()
        shadowBottomPadding = ceil(shadowBlurPx + max(shadowDyPx, 0f)).toInt()
        // The flag must be set before super.setPadding, because the overridden setPadding would
        // otherwise overwrite the content padding with the summed values.
        applyingShadowPadding = true
        super.setPadding(
            contentPaddingLeft + shadowLeftPadding,
            contentPaddingTop + shadowTopPadding,
            contentPaddingRight + shadowRightPadding,
            contentPaddingBottom + shadowBottomPadding
        )
        applyingShadowPadding = false
    }

    override fun onDraw(canvas: Canvas) {
        updateContentRect()
        // Nothing is drawn when the rectangle is empty, such as before layout or when the insets
        // exceed the view size.
        if (contentRect.width() > 0f && contentRect.height() > 0f) {
            canvas.drawRoundRect(
                contentRect,
                cornerRadiusPx,
                cornerRadiusPx,
                shadowPaint
            )
            // The fill is drawn after the shadow with its own radius, and children are drawn later
            // over both.
            canvas.drawRoundRect(
                contentRect,
                innerCornerRadiusPx,
                innerCornerRadiusPx,
                backgroundPaint
            )
        }
        super.onDraw(canvas)
    }

    private companion object {
        @ColorInt
        const val DEFAULT_SHADOW_COLOR = 0x33000000
        const val DEFAULT_INNER_FILL_COLOR_NAME = "accio_surface_1"
    }
}
