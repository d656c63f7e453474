package unnamed

import java.util.UUID

/**
 * Tracks a single exhibition session and reports each of its events at most once.
 *
 * Lifecycle: [startSession] → ([reportFailureReason]×N or 0) → [reportResult] → [reportSwitch] → [reset]
 *
 * State changes are synchronized.
 */
internal object SessionTracker {

    @Volatile var sessionId: String? = null
        private set
    @Volatile var exhibitionCode: String = "unknown"
        private set
    @JvmField @Volatile var startTimeMillis: Long? = null
    @JvmField val reportedReasons: MutableSet<String> = mutableSetOf()  // reasons already reported in this session
    @JvmField val seenKeys: MutableSet<String> = mutableSetOf()          // keys already seen in this session
    @JvmField @Volatile var switchReported: Boolean = false
    @JvmField @Volatile var resultReported: Boolean = false
    @JvmField @Volatile var noCatalogReported: Boolean = false
    @JvmField @Volatile var attemptCount: Int = 0

    /**
     * Replaces any current session without reporting it, and clears all per-session dedup state.
     */
    @Synchronized
    fun startSession(exhibitionCode: String): String {
        val id = UUID.randomUUID().toString()
        sessionId = id
        this.exhibitionCode = exhibitionCode
        startTimeMillis = System.currentTimeMillis()
        reportedReasons.clear()
        seenKeys.clear()
        switchReported = false
        resultReported = false
        noCatalogReported = false
        attemptCount = 0
        return id
    }

    /**
     * Must clear the same fields as startSession, or state would carry over into the next session.
     */
    @Synchronized
    fun reset() {
        sessionId = null
        exhibitionCode = "unknown"
        startTimeMillis = null
        reportedReasons.clear()
        seenKeys.clear()
        switchReported = false
        resultReported = false
        noCatalogReported = false
        attemptCount = 0
    }

    fun elapsedMillis(): Long {
        val start = startTimeMillis ?: return 0
        return System.currentTimeMillis() - start
    }

    /** True if a session is currently active (started but not yet resolved). */
    fun isActive(): Boolean = sessionId != null && !resultReported

    @Synchronized
    fun reportFailureReason(reason: String) {
        // Counted before the session and dedup checks, so dropped and repeated reasons still raise
        // the count; reasons A, A, B report B with attemptCount 3.
        attemptCount++
        val sid = sessionId ?: return  // no active session — drop
        if (reason in reportedReasons) return  // per-reason dedup within session
        reportedReasons.add(reason)
        ExhibitionEvents.reportSwitchDeferred(sid, exhibitionCode, reason, attemptCount)
    }

    @Synchronized
    fun reportResult(result: String, optionId: String, hasIntent: Boolean) {
        val sid = sessionId ?: return
        // A noCatalog result is reported at most once and leaves the session open, so a later
        // result can still be reported; any other result ends the session.
        if (result == ResultCodes.noCatalog) {
            if (noCatalogReported) return    // once until the next reset
            noCatalogReported = true
        } else {
            if (resultReported) return        // once per session
            resultReported = true
        }
        ExhibitionEvents.reportOptionResolve(sid, exhibitionCode, result, optionId, hasIntent)
        if (result != ResultCodes.noCatalog) {
            // Clears sessionId, so every later report call returns early until startSession runs
            // again.
            reset()  // session complete
        }
    }

    @Synchronized
    fun reportSwitch(switched: Boolean) {
        val sid = sessionId ?: return
        if (switchReported) return  // one per session
        switchReported = true
        ExhibitionEvents.reportSwitchSucceeded(sid, exhibitionCode, switched, elapsedMillis())
    }

    /**
     * Returns true if the key has not been seen before in this session; marks it as seen.
     * Returns false when no session is active.
     */
    @Synchronized
    fun markKeyOnce(key: String): Boolean {
        // Without an active session no key is recorded, so the same key can still return true once
        // a session starts.
        if (sessionId == null) return false
        if (key in seenKeys) return false
        seenKeys.add(key)
        return true
    }

    /** Failure reason constants for switch_deferred. */
    object MissReasons {
        const val agentAbsent = "agent_absent"
        const val targetNotReady = "target_not_ready"
    }

    /** Result codes for option_resolve.result. */
    object ResultCodes {
        const val matched = "matched"
        const val fallback = "fallback"
        const val intentLost = "intent_lost"
        const val noCatalog = "no_catalog"
    }
}
