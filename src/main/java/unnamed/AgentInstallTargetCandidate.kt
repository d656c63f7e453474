/*
 * Describes a candidate install target by a required id plus optional fields that default to null.
 */
package unnamed

data class AgentInstallTargetCandidate(
    val id: String,
    val agentType: String? = null,
    val name: String? = null,
    val originName: String? = null,
    val dirName: String? = null,
    val templateId: String? = null,
    val sourcePluginId: String? = null,
)
