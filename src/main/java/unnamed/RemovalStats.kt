/*
 * Holds how many items a removal dropped and their total bytes.
 */
package unnamed

class RemovalStats(
    val removedCount: Int,
    val removedBytes: Long
)
