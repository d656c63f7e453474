package unnamed

import java.util.UUID

/**
 * Records the region decisions of paired PCs, remembering which devices already had a mismatch
 * tracked so that automatic checks report it once per device.
 */
class PairedPcRegionChecker {
    private val trackedMismatches = mutableSetOf<Long>()

    @Synchronized
    fun recordDecision(
        deviceId: Long,
        trigger: String,
        decision: RcPackageRegionDecision,
        trackMismatchEventState: Boolean,
    ): RegionCheckResult {
        val tracked = when {
            !decision.blocked -> {
                trackedMismatches.remove(deviceId)
                false
            }
            trackMismatchEventState -> trackedMismatches.add(deviceId)
            else -> false
        }
        return RegionCheckResult(decision, "$trigger-${UUID.randomUUID()}", tracked)
    }

    @Synchronized
    fun clear() {
        trackedMismatches.clear()
    }
}
