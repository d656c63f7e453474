/*
 * Lists the operations an artifact can undergo, each matched to its raw lowercase string.
 */
package com.galnetra.work.aichat.components.artifacts

enum class ArtifactOperation(val raw: String) {
    CREATED("created"),
    MODIFIED("modified"),
    DELETED("deleted"),
    UNKNOWN("unknown"),
    ;

    companion object {
        /**
         * The input is lowercased before comparing, so "Created" matches CREATED; null or
         * unmatched input returns null rather than UNKNOWN.
         */
        fun fromRaw(raw: String?): ArtifactOperation? = entries.firstOrNull { it.raw == raw?.lowercase() }
    }
}
