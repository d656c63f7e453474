package com.galnetra.work.aichat.components.reasoning

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View
import androidx.core.widget.NestedScrollView
import kotlin.math.min
import unnamed.Dimens

/**
 * ScrollView that fades content out at both the sticky header and its own
 * bottom edge, and reports touch state and layout events to listeners.
 */
internal class ProcessScrollView(context: Context) : NestedScrollView(context) {

    /** Sticky header band inside the scroll viewport (content fades in below it). */
    var stickyBottom: Int = 0
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    /** True for the duration of any touch on the scroller. */
    var touchActive: Boolean = false
        private set
    /** Called when layout changes and the scroll range may have changed. */
    var onContentLayout: (() -> Unit)? = null
    /** Called when the panel hits its max height; a `true` return re-measures with the frozen height. */
    var onMaxHeightReached: (() -> Boolean)? = null
    var heightLocked = false

    private val fadeHeight: Float = Dimens.fadeHeight()

    private val fadeShader = LinearGradient(
        0f, 0f, 0f, fadeHeight,
        Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP
    )

    private val fadePaint = Paint().apply {
        shader = fadeShader
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }

    // Second soft fade at the scroll bottom, applied to the layer as a
    // DST_IN gradient scaled to the fade height.
    private val bottomFadeMatrix = Matrix()
    private val bottomFadeShader = LinearGradient(
        0f, 0f, 0f, 1f,
        Color.BLACK, 0x40000000, Shader.TileMode.CLAMP
    )

    private val bottomFadePaint = Paint().apply {
        shader = bottomFadeShader
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }

    init {
        overScrollMode = View.OVER_SCROLL_NEVER
        isVerticalScrollBarEnabled = true
    }

    /**
     * Zero when there is no child or the content fits.
     */
    fun getScrollLimit(): Int = ((getChildAt(0)?.height ?: 0) - height).coerceAtLeast(0)

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The bottom gradient is defined over 0..1 and scaled to 20% of the height, at least 1px.
        // For h = 500, the fade is 100px tall.
        bottomFadeMatrix.setScale(1f, (h * 0.2f).coerceAtLeast(1f))
        bottomFadeShader.setLocalMatrix(bottomFadeMatrix)
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Nothing to fade when everything fits: paint plain.
        if (getScrollLimit() <= 0) {
            super.dispatchDraw(canvas)
            return
        }
        // Bounds are in content coordinates. The canvas is already offset by scrollY, so the fade
        // starts just under the sticky header.
        val topFade = (scrollY + stickyBottom).toFloat()
        val bottomEdge = (scrollY + height).toFloat()
        val right = width.toFloat()
        val save = canvas.save()
        canvas.clipRect(0f, topFade, right, bottomEdge)
        // The offscreen layer makes the DST_IN paints mask only this view's content, not what lies
        // beneath it.
        val layer = canvas.saveLayer(0f, topFade, right, bottomEdge, null)
        // The clip above bounds content to [topFade, bottomEdge].
        super.dispatchDraw(canvas)
        val restore = canvas.save()
        canvas.translate(0f, topFade)
        // Capped so the top fade never extends past the visible band.
        canvas.drawRect(0f, 0f, right, min(fadeHeight, bottomEdge - topFade), fadePaint)
        canvas.restoreToCount(restore)
        // The bottom fade appears only while more content lies below.
        if (scrollY < getScrollLimit()) {
            canvas.translate(0f, bottomEdge - height * 0.2f)
            canvas.drawRect(0f, 0f, right, height * 0.2f, bottomFadePaint)
        }
        canvas.restoreToCount(layer)
        canvas.restoreToCount(save)
    }

    private var lastTouchY = 0f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        val size = MeasureSpec.getSize(heightMeasureSpec)
        val maxHeight = Dimens.maxHeight()
        // An UNSPECIFIED parent still gets maxHeight as the cap.
        val cappedSize = if (mode == MeasureSpec.UNSPECIFIED) maxHeight else min(size, maxHeight)
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
            cappedSize,
            if (heightLocked) MeasureSpec.EXACTLY else MeasureSpec.AT_MOST
        ))
        // The lock is set once. After that, measuring uses EXACTLY so the height stays frozen at
        // the cap.
        if (!heightLocked && measuredHeight >= maxHeight) {
            heightLocked = true
            if (onMaxHeightReached?.invoke() == true) {
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(cappedSize, MeasureSpec.EXACTLY))
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        onContentLayout?.invoke()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchActive = true
                lastTouchY = ev.y
                val canScroll = getScrollLimit() > 0
                // Keeps the parent from intercepting only when this view can scroll.
                parent?.requestDisallowInterceptTouchEvent(canScroll)
            }

            MotionEvent.ACTION_MOVE -> {
                val dy = lastTouchY - ev.y
                lastTouchY = ev.y
                if (dy != 0f) {
                    // Lets the parent take over once this view cannot scroll further in the drag
                    // direction. dy > 0 means the finger moved up, so the content scrolls down.
                    parent?.requestDisallowInterceptTouchEvent(canScrollVertically(if (dy > 0) 1 else -1))
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touchActive = false
                // Hands interception back to the parent when the gesture ends.
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
