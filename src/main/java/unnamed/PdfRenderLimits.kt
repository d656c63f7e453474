package unnamed

/** Limits of the native PDF preview: the pixel budget of one rendered page and the page-bitmap cache size. */
object PdfRenderLimits {
    /** Largest number of pixels one rendered page bitmap may hold (width x height). */
    fun maxPageHeight(): Int = 2048 * 4096

    /** Byte budget of the page bitmap cache: an eighth of the heap this process may use. */
    fun cacheSizeBytes(): Int = (Runtime.getRuntime().maxMemory() / 8).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}
