package unnamed

/**
 * One PC region check: the region decision, the id it is reported under, and whether this mismatch
 * is newly tracked for its device.
 */
class RegionCheckResult(
    val decision: RcPackageRegionDecision,
    val checkId: String,
    val isTracked: Boolean,
) {
    val isMismatch: Boolean get() = decision.blocked
    val reason: String get() = decision.reason
}
