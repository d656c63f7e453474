package unnamed

/**
 * Size, count and age limits of the on-disk feature cache (SqliteFeatureCacheStore trims to them).
 */
data class StorageLimits(
    /** Rows saved longer ago than this are dropped on read and by maintenance. */
    val retentionMillis: Long,
    /** A single payload above this is not stored. */
    val maxEntryBytes: Long,
    val maxAccountBytes: Long,
    val maxTotalBytes: Long,
    /** Environments (devices/sandboxes) kept per account and link for each fixed feature. */
    val maxFixedEnvironmentsPerAccountAndLink: Int,
    val maxSkillScopesPerEnvironment: Int,
    val maxPluginSelectionsPerAccountAndLink: Int,
) {
    companion object {
        fun defaults(): StorageLimits = StorageLimits(
            retentionMillis = 30L * 24L * 60L * 60L * 1000L,
            maxEntryBytes = 1L * 1024L * 1024L,
            maxAccountBytes = 8L * 1024L * 1024L,
            maxTotalBytes = 24L * 1024L * 1024L,
            maxFixedEnvironmentsPerAccountAndLink = 4,
            maxSkillScopesPerEnvironment = 20,
            maxPluginSelectionsPerAccountAndLink = 20,
        )
    }
}
