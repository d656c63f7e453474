package unnamed

/** What DeviceDecisionTracker.recordDecision decided for one device decision. */
data class DecisionResult(
    val decision: RcPackageRegionDecision,
    val traceId: String,
    val shouldPersist: Boolean,
    val shouldEmitMismatch: Boolean,
)
