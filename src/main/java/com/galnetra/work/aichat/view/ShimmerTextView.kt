package com.galnetra.work.aichat.view

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.view.animation.LinearInterpolator

import androidx.appcompat.widget.AppCompatTextView

import unnamed.AnimationUtil

/**
 * An `AppCompatTextView` that can run a continuous highlight sweep across its text.
 *
 * The shimmer is a [LinearGradient] installed as the paint's shader for a second draw pass in
 * `onDraw` and moved by translating its local matrix from an animator. Optional path clipping
 * (see `startShimmer(IntRange)`) keeps the shimmer scoped to a range of characters of the
 * rendered text instead of the whole layout.
 *
 * Respects [AnimationUtil.isAnimatorEnabled] — when OFF, `startShimmer` stops the shimmer and the
 * view renders normally. `stopShimmer` clears the paint's shader and redraws.
 */
class ShimmerTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val matrix = Matrix()
    private var gradient: LinearGradient? = null
    private var animator: ValueAnimator? = null
    private var bandWidth = 0f
    // Whether the shimmer pass should be drawn.
    private var shimmering = false
    // When non-null, the shimmer is painted only within the union of the glyph paths covering
    // characters [first, last] of the rendered text. Null means sweep all glyphs.
    private var shimmerRange: IntRange? = null
    // Reused across frames + ranges to walk glyph paths via Layout.getSelectionPath — lazy so
    // the no-range path doesn't allocate.
    private var shimmerClip: Path? = null

    private fun rebuildShaderIfNeeded() {
        val w = width.toFloat()
        // Before the first layout the width is 0; onSizeChanged builds the shader once a width
        // arrives.
        if (w <= 0f) return
        // A 500 px wide view gets a 200 px band.
        bandWidth = w * BAND_RATIO
        val mode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val isDark = mode == Configuration.UI_MODE_NIGHT_YES
        // Side stops use the centre colour at zero alpha so the band fades out at its edges.
        val edge = if (isDark) 0x00000000 else 0x00FFFFFF
        val center = if (isDark) (0x8C000000.toInt()) else (0xBFFFFFFF.toInt())
        gradient = LinearGradient(
            0f, 0f, bandWidth, 0f,
            intArrayOf(edge, center, edge),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP,
        )
    }

    private fun restartAnimator() {
        animator?.cancel()
        val w = width.toFloat()
        // Any old animator is cancelled first, so nothing keeps running when no new loop can
        // start.
        if (w <= 0f || gradient == null) return
        // The sweep starts one band width left of the view and ends at its right edge, so the band
        // enters and leaves fully; for width 500 it runs from -200 to 500.
        val anim = ValueAnimator.ofFloat(-bandWidth, w).apply {
            duration = DURATION_MS
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            addUpdateListener { va ->
                matrix.setTranslate(va.animatedValue as Float, 0f)
                gradient?.setLocalMatrix(matrix)
                invalidate()
            }
        }
        anim.start()
        animator = anim
    }

    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The band width and sweep span depend on the width, so both are rebuilt.
        if (shimmering) {
            rebuildShaderIfNeeded()
            restartAnimator()
        }
    }

    /** Begin continuous shimmer across the label. Stops the shimmer instead when animations are
     *  disabled. Safe to call repeatedly — restarts the loop with the current state.
     *
     *  Pass [range] to limit the sweep to glyphs covering characters `[range.first, range.last]`
     *  of the text — the other glyphs render unshimmered. Pass null (or omit) to sweep the whole
     *  label. */
    @JvmOverloads
    fun startShimmer(range: IntRange? = null) {
        shimmerRange = range
        // stopShimmer also clears the range stored just above.
        if (!AnimationUtil.isAnimatorEnabled(context)) {
            stopShimmer()
            return
        }
        shimmering = true
        rebuildShaderIfNeeded()
        restartAnimator()
    }

    fun stopShimmer() {
        shimmering = false
        shimmerRange = null
        animator?.cancel()
        animator = null
        // Drop any shader left from the last frame and redraw.
        paint.shader = null
        invalidate()
    }

    public override fun onDraw(canvas: Canvas) {
        // Draw the text plainly first, then repaint it through the gradient shader.
        paint.shader = null
        // This first pass draws the plain text; the shader pass below paints over it.
        super.onDraw(canvas)
        val g = gradient ?: return
        if (!shimmering) return
        val range = shimmerRange

        // Path-clip the shimmer pass to the requested glyph range; clipRestoreCount tracks the
        // save so it can be restored afterwards.
        var clipRestoreCount: Int? = null
        if (range != null) {
            // Without a layout, or with a range past the end of the text, only the plain pass is
            // drawn this frame.
            val layout = layout ?: return
            if (range.last >= layout.text.length) return
            val clip = shimmerClip ?: Path().also { shimmerClip = it }
            // The selection path is in layout coordinates; shift it by the padding so it lines
            // up with where super.onDraw painted the glyphs.
            layout.getSelectionPath(range.first, range.last + 1, clip)
            clip.offset(totalPaddingLeft.toFloat(), totalPaddingTop.toFloat())
            clipRestoreCount = canvas.save()
            canvas.clipPath(clip)
        }

        paint.shader = g
        super.onDraw(canvas)
        // Cleared so no other drawing with this paint picks up the gradient.
        paint.shader = null

        if (clipRestoreCount != null) canvas.restoreToCount(clipRestoreCount)
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Detach cancels the animator but leaves shimmering set, so the loop resumes here.
        if (shimmering && AnimationUtil.isAnimatorEnabled(context)) {
            rebuildShaderIfNeeded()
            restartAnimator()
        }
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // shimmering stays true so reattaching restarts the sweep.
        animator?.cancel()
        animator = null
    }

    companion object {
        // Length of one sweep, and the band width as a share of the view width.
        private const val DURATION_MS = 2400L
        private const val BAND_RATIO = 0.4f
    }
}
