package unnamed

import com.galnetra.work.feature.FeatureSource

/**
 * Cache entry. Payload is an opaque byte array.
 */
class FeatureCacheEntry(
    val schemaVersion: Int,
    val source: FeatureSource,
    val payload: ByteArray,
    val savedAt: Long,
    val lastAccessedAt: Long,
) {
    /**
     * Byte count of the payload widened to Long; 0 for an empty array.
     */
    val payloadSize: Long get() = payload.size.toLong()
}
