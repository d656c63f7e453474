package unnamed

/** One round of a conversation as listed in the artifacts panel: the user turn that opened it. */
data class RoundSummary(
    val roundId: String,
    val title: String,
    val timestamp: Long,
)
