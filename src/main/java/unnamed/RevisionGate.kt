/*
 * Runs a render only for a revision newer than the last successful one, and a failed render does
 * not advance lastRevision, so that revision can retry.
 */
package unnamed

import androidx.annotation.MainThread

class RevisionGate {
    var lastRevision: Long = Long.MIN_VALUE
        private set

    @MainThread
    fun renderIfNewer(revision: Long, render: () -> Boolean): Boolean {
        // A revision of Long.MIN_VALUE is always rejected.
        if (revision <= lastRevision) return false
        if (!render()) return false
        lastRevision = maxOf(lastRevision, revision)
        return true
    }
}
