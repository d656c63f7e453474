package com.galnetra.work.sdk.aichat.history

/**
 * Merge mode for remote history pages.
 */
enum class HistoryMergeMode {
    /**
     * Initial page load.
     */
    INITIAL,

    /**
     * Prepend an older page.
     */
    PREPEND
}
