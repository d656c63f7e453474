/*
 * Holds the zoom geometry for the PDF page strip as pure functions sharing only these constants.
 * The zoom container calls them during gestures: it keeps the pinch focus fixed, clamps the
 * horizontal pan, compensates vertical scroll, snaps the final zoom to a step and grows the bottom
 * padding. Bitmap and page sizes are derived from the layout size and render scale.
 */
package com.galnetra.work.aichat.filepreview.pdf

import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.sqrt

object PdfZoomMath {
    const val MAX_ZOOM = 3f
    const val EPSILON = 0.05f
    @JvmField
    val ZOOM_STEPS = floatArrayOf(1f, 1.5f, 2f, 3f)

    data class PageSize(val width: Int, val height: Int)

    fun computeBitmapSize(
        layoutWidth: Int,
        layoutHeight: Int,
        renderScale: Float,
        maxPixels: Int,
    ): PageSize {
        val scale = renderScale.coerceAtLeast(1f)
        val targetWidth = (layoutWidth.coerceAtLeast(1) * scale).roundToInt().coerceAtLeast(1)
        val targetHeight = (layoutHeight.coerceAtLeast(1) * scale).roundToInt().coerceAtLeast(1)
        val pixels = targetWidth.toLong() * targetHeight.toLong()
        if (maxPixels <= 0 || pixels <= maxPixels) return PageSize(targetWidth, targetHeight)

        // Shrinks both sides by the same square-root factor so the area fits: 2000×3000 with
        // maxPixels 1,500,000 gives 0.5, so 1000×1500.
        val reduce = sqrt(maxPixels.toDouble() / pixels.toDouble())
        return PageSize(
            width = kotlin.math.floor(targetWidth * reduce).toInt().coerceAtLeast(1),
            height = kotlin.math.floor(targetHeight * reduce).toInt().coerceAtLeast(1),
        )
    }
    fun clampTranslation(zoom: Float, viewWidth: Int, translation: Float): Float {
        // The scaled view overhangs each side by half its extra width: zoom 2, width 1000 allows
        // ±500.
        val max = (zoom - 1f).coerceAtLeast(0f) * viewWidth / 2f
        return translation.coerceIn(-max, max)
    }

    fun fitPageToWidth(pagePtWidth: Int, pagePtHeight: Int, viewportWidth: Int): PageSize {
        val width = viewportWidth.coerceAtLeast(1)
        if (pagePtWidth <= 0 || pagePtHeight <= 0) {
            return PageSize(width, width)
        }

        return PageSize(
            width = width,
            height = (width.toFloat() * pagePtHeight / pagePtWidth).roundToInt().coerceAtLeast(1),
        )
    }

    /**
     * Rounds up to the first step at or above zoom minus EPSILON: 1.04 gives 1, 1.2 gives 1.5, and
     * 3.2 falls back to 3.
     */
    fun nextZoomStop(zoom: Float): Float =
        ZOOM_STEPS.firstOrNull { it >= zoom - EPSILON } ?: ZOOM_STEPS.last()

    fun adjustTranslationForZoom(
        pivotFromCenter: Float,
        translation: Float,
        oldZoom: Float,
        newZoom: Float,
    ): Float {
        if (oldZoom <= 0f) return translation
        val ratio = newZoom / oldZoom
        // Keeps the content under the pivot fixed: pivot 100, translation 0, zoom 1 to 2 gives
        // −100.
        return pivotFromCenter - (pivotFromCenter - translation) * ratio
    }

    fun scrollCompensation(focusFromPivot: Float, oldZoom: Float, newZoom: Float): Int {
        if (oldZoom <= 0f || newZoom <= 0f) return 0
        // Focus y 300 going from zoom 1 to 2 scrolls 300·(1−0.5) = 150 px.
        val delta = focusFromPivot * (1f / oldZoom - 1f / newZoom)
        return delta.roundToInt()
    }

    fun computeExtraBottomPadding(zoom: Float, viewportHeight: Int): Int =
        ceil(viewportHeight.coerceAtLeast(0) * (1f - 1f / zoom.coerceAtLeast(1f))).toInt()
}
