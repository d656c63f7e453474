package unnamed

/** The agent an install campaign names as its target. */
data class AgentInstallTarget(
    val id: String,
    val name: String? = null,
    val agentType: String? = null,
    val version: String? = null,
    /** The package file the target ships in; no campaign this build parses names one. */
    val fileName: String? = null,
)
