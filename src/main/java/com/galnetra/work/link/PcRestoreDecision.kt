/*
 * Enumerates four choices for restoring a PC link selection.
 */
package com.galnetra.work.link

internal enum class PcRestoreDecision {
    CONNECT_KEEPING_SELECTION,
    CONNECT_IN_BACKGROUND,
    FALLBACK_TO_VPS,
    KEEP_SELECTION_WITHOUT_PC,
}
