/*
 * Shows a temporary overlay that crossfades from a snapshot of a live view to new content while
 * the live view itself is hidden. createTransition captures the live view as a Frame, meaning a
 * body bitmap plus a separately drawn title, along with its bounds in host coordinates. It then
 * adds the overlay to host.overlay and hides the live view by alpha or visibility. The caller
 * supplies the destination through setFrames (bitmaps) or setViews (real views placed in the
 * overlay), drives it with update, and must call finish to remove everything and restore the live
 * view.
 */
package com.galnetra.work.home.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import kotlin.math.roundToInt

/**
 * The constructor is private, so instances come from createTransition, which returns null for an
 * unlaid-out host. initialFrame is null when the live view was not visible or had zero size.
 */
internal class HomeAgentContentTransition private constructor(
    private val live: View,
    private val host: ViewGroup,
    private val initialFrame: Frame?,
    private val initialRect: RectF,
    private val viewport: RectF,
    private val hideWithAlpha: Boolean
) : View(host.context) {
    /**
     * Read before init hides the live view, so finish can restore the value the caller had.
     */
    private val originalVisibility = live.visibility
    private val originalAlpha = live.alpha
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * Starts as the initial snapshot, and setFrames or setViews replace it later.
     */
    private var source = initialFrame
    private var sourceRect = initialRect
    private var target: Frame? = null
    private var targetRect = RectF()
    private var sourceView: View? = null
    private var targetView: View? = null
    private var progress = 0f

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // Views in a host overlay are not laid out by the host, so this view sizes itself to the
        // whole host in order to be drawn.
        layout(0, 0, host.width, host.height)
        host.overlay.add(this)

        // Alpha hiding leaves visibility alone. Visibility hiding applies only to a VISIBLE view,
        // so a GONE view stays GONE.
        if (hideWithAlpha) {
            live.alpha = 0f
        } else if (originalVisibility == VISIBLE) {
            live.visibility = INVISIBLE
        }
    }

    fun setFrames(
        from: Pair<Frame, RectF>?,
        to: Pair<Frame, RectF>?
    ) {
        // A null side falls back to the initial snapshot and rect. A null target draws nothing,
        // but targetRect still falls back to initialRect.
        source = from?.first ?: initialFrame
        sourceRect = from?.second ?: initialRect
        target = to?.first
        targetRect = to?.second ?: initialRect
    }

    fun setViews(
        from: Pair<View, RectF>?,
        to: Pair<View, RectF>?
    ) {
        // Real views replace the bitmap source, so the source frame is drawn only when there is no
        // source view; the target frame is left as it was.
        source = if (from == null) initialFrame else null
        // Compares by identity, so passing the same views again only relays them out. New views
        // start at alphas matching the current progress: at 0.3 the source gets 0.7 and the target
        // 0.3.
        val shouldRebuild = sourceView !== from?.first || targetView !== to?.first
        if (shouldRebuild) {
            clearViews()
            sourceView = from?.first
            targetView = to?.first
            addPreviewView(sourceView, 1f - progress)
            addPreviewView(targetView, progress)
        }
        from?.let { layoutPreviewView(it.first, it.second) }
        to?.let { layoutPreviewView(it.first, it.second) }
    }

    fun update(value: Float) {
        // Clamped so alphas stay in range; for example, 1.2 becomes 1 and -0.1 becomes 0.
        progress = value.coerceIn(0f, 1f)
        sourceView?.alpha = 1f - progress
        targetView?.alpha = progress
        invalidate()
    }

    /**
     * Restores only the property that init changed. Restoring visibility is a no-op when the live
     * view was not VISIBLE to begin with.
     */
    fun finish() {
        clearViews()
        host.overlay.remove(this)
        if (hideWithAlpha) {
            live.alpha = originalAlpha
        } else {
            live.visibility = originalVisibility
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val save = canvas.save()
        // Confines the sliding frames to the viewport, which defaults to the whole host.
        canvas.clipRect(viewport)

        // Both frames slide so that the title moves from its source to its target position.
        val sourceTitleY = source?.titleRect?.let { it.top + sourceRect.top }
        val targetTitleY = target?.titleRect?.let { it.top + targetRect.top }
        // With the source title at y=100 and the target title at y=60, delta is -40. At progress
        // 0.5 the source shifts by -20 and the target by +20, so both titles sit at 80.
        val titleDelta = if (sourceTitleY != null && targetTitleY != null) {
            targetTitleY - sourceTitleY
        } else {
            0f
        }
        // An unchanged title stays fully visible from the source frame instead of crossfading.
        val sameTitle = source?.titleText != null && source?.titleText == target?.titleText

        // The source fades out and slides toward the target title position, reaching the full
        // delta at progress 1.
        drawFrame(
            canvas = canvas,
            frame = source,
            rect = sourceRect,
            yOffset = titleDelta * progress,
            alpha = 1f - progress,
            titleAlpha = if (sameTitle) 1f else 1f - progress
        )
        // The target starts displaced by -delta and arrives at its own rect at progress 1. Its
        // title stays hidden when the text matches, because the source title stays opaque.
        drawFrame(
            canvas = canvas,
            frame = target,
            rect = targetRect,
            yOffset = titleDelta * (progress - 1f),
            alpha = progress,
            titleAlpha = if (sameTitle) 0f else progress
        )

        canvas.restoreToCount(save)
    }

    private fun drawFrame(
        canvas: Canvas,
        frame: Frame?,
        rect: RectF,
        yOffset: Float,
        alpha: Float,
        titleAlpha: Float
    ) {
        // A missing frame is simply not drawn.
        val visibleFrame = frame ?: return
        val save = canvas.save()
        canvas.translate(rect.left, rect.top + yOffset)
        // Alpha is truncated, not rounded, so 0.5 gives 127.
        paint.alpha = (alpha * 255).toInt()
        canvas.drawBitmap(visibleFrame.body, 0f, 0f, paint)
        val titleImage = visibleFrame.title
        val titleRect = visibleFrame.titleRect
        if (titleImage != null && titleRect != null) {
            paint.alpha = (titleAlpha * 255).toInt()
            // titleRect is relative to the frame's own origin, so the title follows the same
            // translation as the body.
            canvas.drawBitmap(titleImage, titleRect.left, titleRect.top, paint)
        }
        canvas.restoreToCount(save)
    }

    private fun addPreviewView(view: View?, alpha: Float) {
        val previewView = view ?: return
        previewView.alpha = alpha
        // Preview copies are hidden from accessibility so the content is not announced twice.
        previewView.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        host.overlay.add(previewView)
    }

    private fun clearViews() {
        sourceView?.let { host.overlay.remove(it) }
        targetView?.let { host.overlay.remove(it) }
        sourceView = null
        targetView = null
    }

    /**
     * Fractional bounds are rounded because View.layout takes whole pixels.
     */
    private fun layoutPreviewView(view: View?, rect: RectF) {
        view?.layout(
            rect.left.roundToInt(),
            rect.top.roundToInt(),
            rect.right.roundToInt(),
            rect.bottom.roundToInt()
        )
    }

    /**
     * body is captured with the title hidden. title is null when the title view is invisible or
     * has zero size. titleRect and titleText are null only when there is no visible title view.
     */
    data class Frame(
        val body: Bitmap,
        val title: Bitmap?,
        val titleRect: RectF?,
        val titleText: String?
    )

    companion object {
        fun snapshot(view: View): Bitmap {
            // Bitmap.createBitmap throws for a zero width or height, so callers check the size
            // first.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            return bitmap
        }

        fun captureFrame(
            view: View,
            titleView: TextView? = null
        ): Frame? {
            if (view.width <= 0 || view.height <= 0) {
                return null
            }

            val activeTitle = titleView?.takeIf { it.visibility == VISIBLE }
            // A zero-size title yields no image, yet still gets a rect, which drawFrame then
            // ignores.
            val titleImage = activeTitle?.takeIf { it.width > 0 && it.height > 0 }?.let(::snapshot)
            val titleRect = activeTitle?.let { title ->
                val titleBounds = Rect(0, 0, title.width, title.height)
                (view as? ViewGroup)?.offsetDescendantRectToMyCoords(title, titleBounds)
                RectF(titleBounds)
            }
            // The title is hidden while the body is captured so it can be drawn separately.
            val previousTitleAlpha = activeTitle?.alpha
            // The title's alpha is restored right after the body is captured, so the live UI is
            // unchanged.
            activeTitle?.alpha = 0f
            val bodyImage = snapshot(view)
            previousTitleAlpha?.let { activeTitle?.alpha = it }
            return Frame(bodyImage, titleImage, titleRect, activeTitle?.text?.toString())
        }

        fun boundsInHost(view: View, host: View): RectF {
            val viewLocation = IntArray(2)
            // Works from the difference of screen positions; passing the host as both arguments
            // gives (0, 0, width, height), which is the default viewport.
            view.getLocationOnScreen(viewLocation)
            val hostLocation = IntArray(2)
            host.getLocationOnScreen(hostLocation)
            val left = viewLocation[0] - hostLocation[0]
            val top = viewLocation[1] - hostLocation[1]
            return RectF(
                left.toFloat(),
                top.toFloat(),
                (left + view.width).toFloat(),
                (top + view.height).toFloat()
            )
        }

        fun createTransition(
            live: View,
            host: ViewGroup,
            viewport: RectF = boundsInHost(host, host),
            titleView: TextView? = null,
            hideWithAlpha: Boolean = false
        ): HomeAgentContentTransition? {
            if (host.width <= 0 || host.height <= 0) {
                return null
            }

            // An invisible live view produces no initial frame, so the transition fades in from
            // nothing.
            val frame = if (live.visibility == VISIBLE) {
                captureFrame(live, titleView)
            } else {
                null
            }
            return HomeAgentContentTransition(
                live = live,
                host = host,
                initialFrame = frame,
                initialRect = boundsInHost(live, host),
                viewport = viewport,
                hideWithAlpha = hideWithAlpha
            )
        }
    }
}
