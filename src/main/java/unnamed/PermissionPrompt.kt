package unnamed

import com.galnetra.work.sdk.aichat.store.PermissionRequestStore

/** The permission request the chat screen shows as a prompt. */
data class PermissionPrompt(
    val requestId: String,
    val conversationId: String,
    val toolName: String,
    val description: String?,
    val request: PermissionRequestStore.PermissionRequest,
) {
    companion object {
        /** The tool description stands in when the request has no description of its own. */
        fun from(request: PermissionRequestStore.PermissionRequest): PermissionPrompt =
            PermissionPrompt(
                request.requestId,
                request.conversationId,
                request.toolName,
                request.description ?: request.toolDescription,
                request,
            )
    }
}
