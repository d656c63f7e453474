/*
 * Draws a single-line text shifted left by an animated pixel offset so that a too-long line
 * scrolls once and then rests at its end. Each draw in onDraw checks whether scrolling may run,
 * builds the animator when needed, and draws the layout itself through a clip and a translation.
 * The animator, offset and scrollDistance are shared between onDraw and the callbacks. The
 * selection, focus, visibility and text callbacks reset that state so a later draw starts a fresh
 * pass.
 */
package com.galnetra.work.aichat.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatTextView

/**
 * Single-line text view that, while selected, scrolls a too-long text once and holds at the end.
 *
 * Scrolling starts after a two-second delay and moves the text left until its end is visible.
 */
class SinglePassScrollingTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * Created lazily in onDraw. Null means no pass is pending or running. After a pass ends it
     * stays non-null, so the text holds at the end.
     */
    private var animator: ValueAnimator? = null
    /**
     * Current leftward shift in pixels, from 0 up to scrollDistance, applied by the translate in
     * onDraw.
     */
    private var offset = 0f
    /**
     * Overflow width the current animator was built for. A change forces a rebuild.
     */
    private var scrollDistance = 0f

    init {
        setSingleLine(true)
        // No ellipsis, so the full text can be scrolled into view.
        setEllipsize(null)
    }

    /**
     * Resets offset to 0, so the next draw shows the start of the text, and a later pass starts
     * again with its full delay.
     */
    private fun stopScrolling() {
        animator?.cancel()
        animator = null
        offset = 0f
    }

    override fun onDetachedFromWindow() {
        stopScrolling()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val currentLayout = layout
        val contentWidth = width - compoundPaddingLeft - compoundPaddingRight
        val lineWidth = currentLayout?.getLineWidth(0) ?: 0f
        // Below API 26 there is no way to query this, so animators are assumed to be enabled.
        val animatorsAvailable = Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled()
        // If any one of these checks fails, the view falls back to the normal TextView drawing
        // with no shift.
        val shouldAnimate = isSelected &&
            isAttachedToWindow &&
            isShown &&
            hasWindowFocus() &&
            windowVisibility == VISIBLE &&
            animatorsAvailable &&
            contentWidth > 0 &&
            lineWidth > contentWidth &&
            currentLayout != null

        if (!shouldAnimate) {
            stopScrolling()
            super.onDraw(canvas)
            return
        }

        val targetScrollDistance = lineWidth - contentWidth
        // A finished animator is kept, so the text stays at the end. A new one is built only when
        // none exists or the overflow changes, for example after a resize.
        if (animator == null || scrollDistance != targetScrollDistance) {
            stopScrolling()
            scrollDistance = targetScrollDistance
            val endX = targetScrollDistance
            // For example, 90 px of overflow at density 3 lasts 90 / (3 × 30) = 1 s, giving a
            // duration of 1000 ms.
            animator = ValueAnimator.ofFloat(0f, endX).apply {
                startDelay = 2_000L
                // 30 dp per second, at least 1 ms.
                duration = ((endX / (resources.displayMetrics.density * 30f)) * 1_000f).toLong()
                    .coerceAtLeast(1L)
                interpolator = LinearInterpolator()
                // Each frame stores the new offset and asks for a redraw, which onDraw applies.
                addUpdateListener {
                    offset = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        }

        // The layout is drawn directly rather than through super.onDraw, so the text color and
        // drawable state are set on the paint by hand.
        paint.color = currentTextColor
        paint.drawableState = drawableState

        // The clip and translation are undone afterwards, so they do not leak into later drawing.
        val save = canvas.save()
        // Limits drawing to the content area, so the shifted text never spills into the padding.
        canvas.clipRect(
            scrollX + compoundPaddingLeft,
            scrollY + extendedPaddingTop,
            scrollX + width - compoundPaddingRight,
            scrollY + height - extendedPaddingBottom
        )
        // Lines up the left edge of the line with the content start and then moves it left by
        // offset. The vertical part lines up the layout baseline with the view's baseline.
        canvas.translate(
            (scrollX + compoundPaddingLeft - currentLayout.getLineLeft(0)) - offset,
            (scrollY + baseline - currentLayout.getLineBaseline(0)).toFloat()
        )
        currentLayout.draw(canvas)
        canvas.restoreToCount(save)
    }

    /**
     * A new text restarts scrolling from the beginning on the next draw.
     */
    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        stopScrolling()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // The view is invalidated in every case, so onDraw re-checks its conditions and can start
        // a new pass once the view is visible again.
        if (visibility != VISIBLE) stopScrolling()
        invalidate()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (!hasWindowFocus) stopScrolling()
        invalidate()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility != VISIBLE) stopScrolling()
        invalidate()
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        if (!selected) stopScrolling()
        invalidate()
    }
}
