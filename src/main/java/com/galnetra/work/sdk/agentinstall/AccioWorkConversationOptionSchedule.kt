/*
 * Reads an optional time window from two ISO-8601 offset timestamps and stores them as epoch
 * milliseconds. If either timestamp is unusable, or the window is not forward, the result is null.
 */
package com.galnetra.work.sdk.agentinstall

import androidx.annotation.Keep
import java.time.OffsetDateTime
import org.json.JSONObject

@Keep
public data class AccioWorkConversationOptionSchedule(
    val startsAtMs: Long,
    val endsAtMs: Long,
) {
    public companion object {
        public fun parse(json: JSONObject?): AccioWorkConversationOptionSchedule? {
            if (json == null) return null
            // Non-string values are treated as missing.
            val startsAt = parseEpochMillis(json.opt("startsAt") as? String) ?: return null
            val endsAt = parseEpochMillis(json.opt("endsAt") as? String) ?: return null
            // Equal instants are rejected too, so a window never has zero length.
            if (endsAt <= startsAt) return null
            return AccioWorkConversationOptionSchedule(startsAt, endsAt)
        }

        public fun parseEpochMillis(raw: String?): Long? {
            if (raw == null) return null
            val trimmed = raw.trim()
            if (trimmed.count() <= 0) return null
            // A timestamp without an offset, or malformed text, throws; runCatching turns that
            // into null.
            return runCatching { OffsetDateTime.parse(trimmed).toInstant().toEpochMilli() }.getOrNull()
        }
    }
}
