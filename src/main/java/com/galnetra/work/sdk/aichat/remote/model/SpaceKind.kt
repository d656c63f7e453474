/*
 * Maps raw space-kind text to one of two kinds, falling back to personal.
 */
package com.galnetra.work.sdk.aichat.remote.model

import androidx.annotation.Keep

@Keep
enum class SpaceKind(val raw: String) {
    PERSONAL("personal"),
    TEAM("team"),
    ;

    companion object {
        fun fromRaw(raw: String?): SpaceKind {
            // Matching trims and ignores case, so "Team " gives TEAM, while null, blank or "org"
            // give PERSONAL.
            val normalized = raw?.trim().orEmpty()
            return entries.firstOrNull { kind -> normalized.equals(kind.raw, ignoreCase = true) } ?: PERSONAL
        }
    }
}
