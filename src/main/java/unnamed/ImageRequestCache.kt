package unnamed

/**
 * Remembers the image id of the newest image request: an answer for an older request generation
 * is ignored, and every change is passed to [onChange] (null when cleared).
 */
class ImageRequestCache(private val onChange: (String?) -> Unit) {
    private var generation = 0L
    private var imageId: String? = null

    @Synchronized
    fun update(requestGeneration: Long, imageId: String?) {
        if (requestGeneration < generation) return
        generation = requestGeneration
        this.imageId = imageId
        onChange(imageId)
    }

    @Synchronized
    fun currentGeneration(): Long = generation

    /** Starts a new generation and drops the current image id. */
    @Synchronized
    fun invalidate() {
        generation++
        imageId = null
        onChange(null)
    }
}
