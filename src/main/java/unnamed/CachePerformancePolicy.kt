/*
 * Groups tuning values for cache access tracking, periodic maintenance and eviction, and rejects
 * invalid values when it is built.
 */
package unnamed

data class CachePerformancePolicy(
    val accessTouchIntervalMillis: Long = 10L * 60L * 1000L,

    /**
     * 保存 access 事件的批量大小。
     */
    val accessTouchBatchSize: Int = 64,

    val accessTouchFlushDelayMillis: Long = 30L * 1000L,

    /**
     * 维护周期。
     */
    val maintenanceIntervalMillis: Long = 6L * 60L * 60L * 1000L,

    /**
     * 维护任务最少需要累计的写数量阈值。
     */
    val maintenanceWriteThreshold: Int = 100,

    /**
     * 超容量后需要淘汰到达的低水位百分比。
     */
    val lowWatermarkPercent: Int = 95,

    /**
     * 单次物理删除的数量上限。
     */
    val deleteBatchSize: Int = 200,
) {
    /**
     * With the defaults, access touches are 10 minutes apart, flushed after 30 seconds, and
     * maintenance runs every 6 hours.
     */
    init {
        require(accessTouchIntervalMillis > 0L)
        require(accessTouchBatchSize > 0)
        require(accessTouchFlushDelayMillis > 0L)
        require(maintenanceIntervalMillis > 0L)
        require(maintenanceWriteThreshold > 0)
        // Bounds exclude 0 and 100, so eviction always targets a real fraction of capacity.
        require(lowWatermarkPercent in 1..99)
        require(deleteBatchSize > 0)
    }
}
