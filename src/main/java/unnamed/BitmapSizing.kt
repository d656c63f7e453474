package unnamed

/** Size rules for decoded bitmaps (ARGB_8888, 4 bytes a pixel). */
object BitmapSizing {

    private const val BYTES_PER_PIXEL = 4L

    /** Whether a bitmap of [byteCount] bytes fits a cache of [maxBytes]. */
    fun fits(byteCount: Int, maxBytes: Int): Boolean = byteCount in 0..maxBytes

    /**
     * The smallest power-of-two sample size at which the decoded image is within [maxWidth] by
     * [maxHeight] (a non-positive bound is no bound) and within [maxBytes].
     */
    fun sampleSize(width: Int, height: Int, maxWidth: Int, maxHeight: Int, maxBytes: Int): Int {
        var sample = 1
        while (true) {
            val w = width / sample
            val h = height / sample
            val fitsWidth = maxWidth <= 0 || w <= maxWidth
            val fitsHeight = maxHeight <= 0 || h <= maxHeight
            val fitsBytes = w.toLong() * h.toLong() * BYTES_PER_PIXEL <= maxBytes
            if ((fitsWidth && fitsHeight && fitsBytes) || w <= 1 || h <= 1) return sample
            sample *= 2
        }
    }
}
