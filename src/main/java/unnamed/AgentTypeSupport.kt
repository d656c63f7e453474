package unnamed

/** Conversation options (the option badge on the home) belong to the general assistant only. */
object AgentTypeSupport {
    fun supportsConversationOptions(agentType: String?): Boolean = AgentTypeRules.showsGenericTitle(agentType)
}
