package unnamed

/** One recalled earlier session of a session_recall tool result: who spoke, when, and a preview. */
data class RecallEntry(
    val role: String,
    val date: String,
    val preview: String,
)
