package unnamed

import android.graphics.Bitmap
import android.graphics.Color

/** The plate colour behind an avatar image: the mean colour of the image's opaque pixels. */
object BitmapColorExtractor {
    private const val SAMPLE_SIZE = 24

    fun extractColor(bitmap: Bitmap): Int {
        val sample = Bitmap.createScaledBitmap(bitmap, SAMPLE_SIZE, SAMPLE_SIZE, true)
        val pixels = IntArray(SAMPLE_SIZE * SAMPLE_SIZE)
        sample.getPixels(pixels, 0, SAMPLE_SIZE, 0, 0, SAMPLE_SIZE, SAMPLE_SIZE)
        if (sample !== bitmap) sample.recycle()
        var r = 0L
        var g = 0L
        var b = 0L
        var count = 0
        for (pixel in pixels) {
            // Transparent pixels are background, not image colour.
            if (Color.alpha(pixel) < 128) continue
            r += Color.red(pixel)
            g += Color.green(pixel)
            b += Color.blue(pixel)
            count++
        }
        if (count == 0) return Color.WHITE
        return Color.rgb((r / count).toInt(), (g / count).toInt(), (b / count).toInt())
    }
}
