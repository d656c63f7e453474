package unnamed

import android.content.Context
import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.sdk.aichat.store.PermissionRequestStore

/**
 * One permission request of the agent, as its card shows it: what the tool wants to run, the
 * permission entries to answer, and the answer once given ("allow", "allow_always",
 * "allow_always_type" or "denied"; empty while pending).
 */
data class PermissionItem(
    val requestId: String,
    val conversationId: String,
    val agentId: String? = null,
    val callId: String? = null,
    val toolName: String = "",
    val description: String = "",
    val permissions: List<Map<String, Any>>? = null,
    val messageId: String? = null,
    val uniqueId: String? = null,
    val sessionId: String? = null,
    val timestamp: Long? = null,
    val timeoutMs: Long? = null,
    /** The command to allow always; null falls back to the description. */
    val command: String? = null,
    /** The kind of command an "always allow this type" answer covers. */
    val commandType: String? = null,
    val result: String = "",
    val isBrowserExtension: Boolean = false,
) : ChatItem() {
    override val cardType: String = "permission"
    override val cardSource: String = "cot"

    /** The card title: the tool's running or done label, done once answered. */
    fun title(context: Context): String =
        ToolLabelFormatter.toolStatusLabel(context, toolName.ifEmpty { "permission" }, result.isNotEmpty())

    companion object {
        /** The card of a pending request: its answer goes back under the request's unique id (the session's). */
        fun from(request: PermissionRequestStore.PermissionRequest): PermissionItem = PermissionItem(
            requestId = request.requestId,
            conversationId = request.conversationId,
            agentId = request.agentId,
            callId = request.callId,
            toolName = request.toolName,
            description = request.description ?: request.toolDescription.orEmpty(),
            permissions = request.userPermission,
            messageId = request.messageId,
            uniqueId = request.uniqueId,
            sessionId = request.uniqueId,
            timestamp = request.ts,
            timeoutMs = request.timeoutMs,
        )
    }
}
