/*
 * Holds an agent's id, name, two optional avatar strings and type.
 */
package unnamed

data class ChatRoundAgentInfo(
    val id: String,
    val name: String,
    val avatarUrl: String?,
    val avatar: String?,
    val agentType: String?
)
