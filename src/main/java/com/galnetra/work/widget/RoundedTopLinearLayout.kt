/*
 * Clips a LinearLayout's drawing to a rectangle with rounded top corners and square bottom
 * corners. The clip path is rebuilt whenever the view's size changes, and draw applies it around
 * the normal drawing.
 */
package com.galnetra.work.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.widget.LinearLayout

class RoundedTopLinearLayout(
    context: Context,
    private val topRadiusPx: Float
) : LinearLayout(context) {

    private val clipPath = Path()
    private val bounds = RectF()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        bounds.set(0f, 0f, w.toFloat(), h.toFloat())
        clipPath.reset()
        // The radii come in x,y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners, so only the top two corners are rounded.
        clipPath.addRoundRect(
            bounds,
            floatArrayOf(
                topRadiusPx, topRadiusPx,
                topRadiusPx, topRadiusPx,
                0f, 0f,
                0f, 0f
            ),
            Path.Direction.CW
        )
    }

    override fun draw(canvas: Canvas) {
        // Before the view has a size the path is empty, so clipping to it would hide everything;
        // drawing skips the clip instead.
        if (width <= 0 || height <= 0) {
            super.draw(canvas)
            return
        }
        // Saving the canvas and restoring it to the saved count keeps the clip from affecting
        // anything drawn after this view.
        val checkpoint = canvas.save()
        canvas.clipPath(clipPath)
        super.draw(canvas)
        canvas.restoreToCount(checkpoint)
    }
}
