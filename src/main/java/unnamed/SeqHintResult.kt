/*
 * Reports whether a hint's request was found and completed, with optional sequence numbers and
 * reason.
 */
package unnamed

data class SeqHintResult(
    val hintId: String,
    val requestId: String,
    val found: Boolean,
    val completed: Boolean,
    val lastSeq: Int?,
    val finalSeq: Int?,
    val reason: String?
)
