/*
 * Ranks where feature data comes from and marks whether each source may be written to disk. The
 * four priority-3 sources tie and are the only disk-writable ones.
 */
package com.galnetra.work.feature

enum class FeatureSource(
    val priority: Int,
    val diskWritable: Boolean,
) {
    AGENT_DEFAULT(priority = 0, diskWritable = false),
    CACHE(priority = 1, diskWritable = false),
    META(priority = 2, diskWritable = false),
    COMMAND(priority = 3, diskWritable = true),
    PAIRING_API(priority = 3, diskWritable = true),
    REFERENCED_COMMAND(priority = 3, diskWritable = true),
    USER_SELECTION(priority = 3, diskWritable = true),
}
