/*
 * Size helpers for large images: tileOffsets splits a content length into viewport-sized start
 * positions, and fitWithinLimits shrinks dimensions to a longest side of MAX_SIDE and then to at
 * most MAX_PIXELS pixels, scaling both sides by one factor each time.
 */
package unnamed

import kotlin.math.sqrt

object ImageScaler {
    const val MAX_PIXELS: Int = 2_000_000
    const val MAX_SIDE: Int = 2048

    fun tileOffsets(contentSize: Int, viewportSize: Int): IntArray {
        val tile = viewportSize.coerceAtLeast(1)
        val travel = (contentSize - tile).coerceAtLeast(0)
        if (travel == 0) {
            return intArrayOf(0)
        }
        val list = mutableListOf<Int>()
        var index = 0L
        val limit = travel.toLong()
        // Example: content 250 and viewport 100 give travel 150; the loop adds 0 and 100, then
        // travel 150 is appended so the last tile ends flush with the content.
        while (index < limit) {
            list.add(index.toInt())
            index = minOf(index + tile, limit)
        }
        list.add(travel)
        return list.toIntArray()
    }

    fun fitWithinLimits(width: Int, height: Int): Pair<Int, Int> {
        var displayWidth = width.coerceAtLeast(1)
        var displayHeight = height.coerceAtLeast(1)
        val longestSide = maxOf(displayWidth, displayHeight)
        if (longestSide > MAX_SIDE) {
            val scale = MAX_SIDE.toFloat() / longestSide.toFloat()
            displayWidth = (displayWidth * scale).toInt().coerceAtLeast(1)
            displayHeight = (displayHeight * scale).toInt().coerceAtLeast(1)
        }
        val totalPixels = displayWidth.toLong() * displayHeight.toLong()
        if (totalPixels > MAX_PIXELS) {
            // The square root spreads the area ratio over both sides; for example 2048 by 1536 is
            // 3,145,728 pixels, the scale is about 0.797, and the result is about 1632 by 1224.
            val scale = sqrt(MAX_PIXELS.toDouble() / totalPixels.toDouble()).toFloat()
            displayWidth = (displayWidth * scale).toInt().coerceAtLeast(1)
            displayHeight = (displayHeight * scale).toInt().coerceAtLeast(1)
        }
        return kotlin.Pair(displayWidth, displayHeight)
    }
}
