/*
 * Holds one tool call's arguments, completion flags and produced artifact paths.
 */
package unnamed

data class ProcessToolCall(
    val id: String,
    val name: String,
    val args: Map<String, Any?>?,
    val finished: Boolean,
    val interrupted: Boolean = false,
    val artifactPaths: List<String> = emptyList(),
    val supplierCount: Int? = null
)
