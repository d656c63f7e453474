package unnamed

/**
 * The client's capability switches as Home reads them when ordering agents: [isLimited] when the
 * client runs with limited capabilities, [isOverridden] when that limit is overridden. The full
 * (authoritative) ordering applies when the client is not limited or the limit is overridden.
 */
data class CapabilityFlags(
    val isLimited: Boolean = false,
    val isOverridden: Boolean = false,
) {
    companion object {
        @Volatile
        private var flags = CapabilityFlags()

        /** The flags in force now. */
        fun current(): CapabilityFlags = flags
    }
}
