package unnamed

/** The agent an install campaign names as its target. */
data class AgentInstallTarget(
    val id: String,
    val name: String? = null,
    val agentType: String? = null,
    val version: String? = null,
)
