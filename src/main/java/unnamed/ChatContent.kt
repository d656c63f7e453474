/*
 * Closed set of chat pieces: plain assistant text, or a finished tool call with its output, an
 * optional input map and image URLs.
 */
package unnamed

sealed class ChatContent {
    data class AssistantText(
        val text: String
    ) : ChatContent()

    data class ToolCompleted(
        val name: String,
        val output: String,
        val input: Map<String, Any>? = null,
        val imageUrls: List<String> = emptyList()
    ) : ChatContent()
}
