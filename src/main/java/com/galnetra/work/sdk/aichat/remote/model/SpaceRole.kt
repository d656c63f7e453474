/*
 * Parses role text into owner, admin or member.
 */
package com.galnetra.work.sdk.aichat.remote.model

import androidx.annotation.Keep

@Keep
enum class SpaceRole(val raw: String) {
    OWNER("OWNER"),
    ADMIN("ADMIN"),
    MEMBER("MEMBER"),
    ;

    companion object {
        fun fromRaw(raw: String?): SpaceRole? {
            // Matching trims and ignores case; unlike SpaceKind there is no fallback, so null,
            // blank or unknown text yields null.
            val value = raw?.trim().orEmpty()
            return entries.firstOrNull { it.raw.equals(value, ignoreCase = true) }
        }
    }
}
