package unnamed

/**
 * Home title rules by agent type. The general assistant (type "accio", or no type) shows the
 * generic title with the conversation option badge; dedicated agents show their help prompt.
 */
object AgentTypeRules {
    private const val GENERAL_AGENT_TYPE = "accio"

    private fun isGeneral(agentType: String?): Boolean =
        agentType.isNullOrBlank() || agentType.trim().equals(GENERAL_AGENT_TYPE, ignoreCase = true)

    fun showsGenericTitle(agentType: String?): Boolean = isGeneral(agentType)

    fun supportsConversationTitle(agentType: String?): Boolean = isGeneral(agentType)
}
