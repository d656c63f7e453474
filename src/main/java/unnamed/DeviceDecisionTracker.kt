/*
 * Remembers the last region decision per device so repeated decisions can be ignored. Each call
 * returns a fresh trace id plus two flags: whether the caller should persist the decision and
 * whether it should emit a mismatch event. All access holds one monitor, and reset clears both
 * memories.
 */
package unnamed

import java.util.UUID

internal class DeviceDecisionTracker {
    private var refreshDecisions: Map<Long, RcPackageRegionDecision> = emptyMap()
    private var mismatchDecisions: Map<Long, RcPackageRegionDecision> = emptyMap()

    @Synchronized
    fun recordDecision(
        deviceId: Long,
        trigger: String,
        decision: RcPackageRegionDecision,
        trackMismatchEventState: Boolean = true,
    ): DecisionResult {
        // Only the refresh trigger is deduplicated; any other trigger always counts as a change,
        // so shouldPersist is true for it.
        val shouldTrackRefreshState = trigger == DEVICE_REFRESH_TRIGGER
        val isRefreshStateChanged = !shouldTrackRefreshState ||
            refreshDecisions[deviceId] != decision
        if (shouldTrackRefreshState && isRefreshStateChanged) {
            refreshDecisions = refreshDecisions + (deviceId to decision)
        }
        val isMismatchStateChanged = trackMismatchEventState &&
            mismatchDecisions[deviceId] != decision
        if (trackMismatchEventState && isMismatchStateChanged) {
            mismatchDecisions = mismatchDecisions + (deviceId to decision)
        }
        // Example: a blocked decision recorded twice for one device on refresh persists and emits
        // the first time, then does neither, because both maps already hold an equal value.
        return DecisionResult(
            decision = decision,
            traceId = UUID.randomUUID().toString(),
            shouldPersist = isRefreshStateChanged,
            shouldEmitMismatch = trackMismatchEventState &&
                decision.blocked &&
                isMismatchStateChanged,
        )
    }

    @Synchronized
    fun reset() {
        refreshDecisions = emptyMap()
        mismatchDecisions = emptyMap()
    }

    companion object {
        private const val DEVICE_REFRESH_TRIGGER = "device_refresh"
    }
}
