package com.galnetra.work.aichat.filepreview.pdf

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * Wraps a [RecyclerView] page strip and provides zoom (pinch) plus horizontal pan (1-finger drag).
 *
 * Zoom step targets: 100 → 150 → 200 → 300 % / Focus zoom on pinch center.
 * / Bitmap re-render: after the gesture ends, the host is told the snapped ZOOM_STEPS value.
 */
class PdfZoomContainer(context: Context) : FrameLayout(context) {

    /** Called with the snapped zoom step when a pinch ends, and with 1 after a viewport width change. */
    var onRenderScaleChanged: ((Float) -> Unit)? = null

    /** Called with the new width after the measured viewport width changed. */
    var onViewportWidthChanged: ((Int) -> Unit)? = null

    private var target: RecyclerView? = null

    /** Current zoom factor (1.0 = 100 %). Clamped to [1.0, MAX_ZOOM] via coerceIn(). */
    private var zoom = 1f

    /** Accumulated horizontal pan offset. Always within ±((zoom−1)·width/2). */
    private var translationXValue = 0f

    // Saved from attach() so applyTransform() can always start from the unpadded base.
    private var basePaddingLeft = 0
    private var basePaddingTop = 0
    private var basePaddingRight = 0
    private var basePaddingBottom = 0

    private var lastX = 0f
    private var downX = 0f
    private var downY = 0f
    private var panning = false

    private val scaleListener = ScaleListener(this)

    private class ScaleListener(
        private val container: PdfZoomContainer,
    ) : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        override fun onScale(d: ScaleGestureDetector): Boolean {
            val t = container.target ?: return false
            val oldZoom = container.zoom
            // Returning true while clamped at 1 or MAX_ZOOM still consumes the event, so the next
            // scaleFactor is measured from the current span, not from the gesture start.
            val newZoom = (oldZoom * d.scaleFactor).coerceIn(1f, PdfZoomMath.MAX_ZOOM)
            if (newZoom == oldZoom) return true
            container.zoom = newZoom
            // Keeps the content under the pinch focus at the same screen x. Translation is
            // relative to the view centre, which is the scale pivot.
            container.translationXValue = PdfZoomMath.adjustTranslationForZoom(
                pivotFromCenter = d.focusX - t.width / 2f,
                translation = container.translationXValue,
                oldZoom = oldZoom,
                newZoom = newZoom,
            )
            container.applyTransform(t)
            // pivotY is 0, so scaling pushes content below the top downward. Scrolling by
            // focusY·(1/old − 1/new) keeps the focus row in place, e.g. focusY 600 at 1→2 scrolls
            // 300.
            val dy = PdfZoomMath.scrollCompensation(d.focusY, oldZoom, newZoom)
            if (dy != 0) t.scrollBy(0, dy)
            return true
        }

        override fun onScaleBegin(d: ScaleGestureDetector): Boolean = container.target != null

        override fun onScaleEnd(d: ScaleGestureDetector) {
            val currentZoom = container.zoom
            val nextZoom = PdfZoomMath.nextZoomStop(currentZoom)
            // Only the render scale is snapped; the visual zoom stays as pinched. Posted so the
            // host runs outside touch dispatch.
            container.post { container.onRenderScaleChanged?.invoke(nextZoom) }
        }
    }

    private val detector = ScaleGestureDetector(context, scaleListener)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    /** Wrap the RecyclerView. Saves its original padding before any zoom transform is applied. */
    fun attach(recycler: RecyclerView) {
        target = recycler
        basePaddingLeft = recycler.paddingLeft
        basePaddingTop = recycler.paddingTop
        basePaddingRight = recycler.paddingRight
        basePaddingBottom = recycler.paddingBottom
        recycler.clipToPadding = true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A height-only change keeps the zoom but reapplies the transform, because the bottom
        // padding depends on height.
        if (w == oldw && h == oldh) return
        val width = w != oldw
        if (width) {
            zoom = 1f
            translationXValue = 0f
        }
        target?.let(::applyTransform)
        if (width) {
            // Posted so the host reacts after the current layout pass, not inside onSizeChanged.
            post {
                onRenderScaleChanged?.invoke(1f)
                onViewportWidthChanged?.invoke(w)
            }
        }
    }

    /**
     * Apply the current zoom + translation to [v].
     *
     * Bottom padding grows with the zoom so the scaled pages can be scrolled to their end.
     */
    private fun applyTransform(v: RecyclerView) {
        // Clamp translation to ±((zoom-1) · width / 2).
        translationXValue = PdfZoomMath.clampTranslation(zoom, v.width, translationXValue)

        // Extra bottom padding = ceil(height · (1 - 1/zoom))
        //   zoom=1.0 → 0
        //   zoom=1.5 → height/3
        //   zoom=2.0 → height/2
        //   zoom=3.0 → 2·height/3
        val bottomPad = basePaddingBottom + PdfZoomMath.computeExtraBottomPadding(zoom, height)
        // Skips setPadding when nothing changed, since this runs on every pan and scale event.
        if (v.paddingLeft != basePaddingLeft || v.paddingTop != basePaddingTop ||
            v.paddingRight != basePaddingRight || v.paddingBottom != bottomPad
        ) {
            v.setPadding(basePaddingLeft, basePaddingTop, basePaddingRight, bottomPad)
        }

        // A top-centre pivot makes horizontal overflow symmetric, which is what the
        // ±(zoom−1)·width/2 clamp assumes.
        v.pivotX = v.width / 2f
        v.pivotY = 0f
        v.scaleX = zoom
        v.scaleY = zoom
        v.translationX = translationXValue
    }

    private fun panBy(dx: Float) {
        val t = target ?: return
        translationXValue += dx
        applyTransform(t)
    }

    // ------------------------------------------------------------------
    // Touch routing
    // ------------------------------------------------------------------

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        detector.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                lastX = ev.x
                panning = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Pans only when zoomed and the drag is mostly horizontal past touch slop.
                // Vertical drags stay with the RecyclerView's own scrolling.
                if (zoom > 1f && !panning && !detector.isInProgress) {
                    val dx = ev.x - downX
                    val dy = ev.y - downY
                    if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                        panning = true
                        lastX = ev.x
                        // Returning true takes over the gesture; later events come to
                        // onTouchEvent.
                        return true
                    }
                }
            }
        }
        // Keep intercepting while a pinch is in progress.
        return detector.isInProgress
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // The detector is fed here too, because after interception the events no longer pass
        // through onInterceptTouchEvent.
        detector.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (panning && !detector.isInProgress) {
                    panBy(ev.x - lastX)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> panning = false
        }
        // Updated on every event so each move's delta is measured from the previous one.
        lastX = ev.x
        return true
    }
}
