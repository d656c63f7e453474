/*
 * Pairs a source string with an absolute expiry time in milliseconds; create sets that expiry to
 * now plus a TTL of thirty minutes by default.
 */
package unnamed

internal data class AccioWorkPendingExhibitionSrc(
    val src: String,
    val expiresAt: Long,
) {
    fun isValidAt(now: Long = System.currentTimeMillis()): Boolean {
        // The comparison is strict, so at now equal to expiresAt the entry already counts as
        // invalid.
        return expiresAt > now
    }

    companion object {
        const val DEFAULT_TTL_MS = 30 * 60 * 1000L

        fun create(
            src: String,
            now: Long = System.currentTimeMillis(),
            ttlMs: Long = DEFAULT_TTL_MS,
        ): AccioWorkPendingExhibitionSrc {
            return AccioWorkPendingExhibitionSrc(
                src = src,
                expiresAt = now + ttlMs,
            )
        }
    }
}
