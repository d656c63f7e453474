package com.galnetra.work.runtime.vo

import androidx.annotation.Keep

@Keep
class AgentOriginVO {
    var installedAt: String? = null

    /**
     * Parses [installedAt] into an epoch-ms Long, or null when the field is
     * absent/malformed. Accepts either a raw millisecond string or an
     * ISO-8601 instant.
     */
    fun installedAtMs(): Long? {
        // Whitespace is trimmed first, so a blank value counts as absent.
        val raw = installedAt?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // A numeric string is used as epoch milliseconds directly; ISO parsing is tried only
        // otherwise.
        raw.toLongOrNull()?.let { return it }
        return runCatching { java.time.Instant.parse(raw).toEpochMilli() }.getOrNull()
    }
}
