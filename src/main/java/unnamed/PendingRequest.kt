package unnamed

/** A chat request waiting for its answer; [sequence] orders requests that have no id yet. */
data class PendingRequest(
    val requestId: String?,
    val sequence: Long,
    val conversationId: String,
)
