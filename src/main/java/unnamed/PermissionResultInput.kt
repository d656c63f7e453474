/*
 * Carries a user's permission answer for one call in a conversation; only the first four fields
 * are required.
 */
package unnamed

data class PermissionResultInput(
    val conversationId: String,
    val agentId: String?,
    val callId: String,
    val userPermission: List<Map<String, Any?>>,
    val messageId: String? = null,
    val uniqueId: String? = null,
    val ts: Long? = null,
    val timeoutMs: Long? = null,
    val toolName: String? = null,
)
