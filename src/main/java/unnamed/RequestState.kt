package unnamed

/** Whether the agent finished the round of one request, as the history list reports it. */
data class RequestState(
    val requestId: String,
    val completed: Boolean,
)
