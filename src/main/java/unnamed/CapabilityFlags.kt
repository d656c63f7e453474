package unnamed

/**
 * The client's capability switches as Home reads them when ordering agents: [isLimited] when the
 * client runs with limited capabilities, [isOverridden] when that limit is overridden. The full
 * (authoritative) ordering applies when the client is not limited or the limit is overridden.
 * This client runs with its full capabilities.
 */
data class CapabilityFlags(
    val isLimited: Boolean = false,
    val isOverridden: Boolean = false,
) {
    companion object {
        /** The flags in force now. */
        fun current(): CapabilityFlags = CapabilityFlags()
    }
}
