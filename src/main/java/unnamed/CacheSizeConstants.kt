/*
 * Holds one cache size limit: 20 * 1024 * 1024 = 20,971,520 bytes.
 */
package unnamed

object CacheSizeConstants {
    const val maxCacheBytes: Long = 20 * 1024 * 1024
}
