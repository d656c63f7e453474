/*
 * Holds a cache's entry count and its total size in bytes.
 */
package unnamed

class CacheStats(
    val entryCount: Int,
    val totalBytes: Long,
)
