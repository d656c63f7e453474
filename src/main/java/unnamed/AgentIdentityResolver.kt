/*
 * Yields the trimmed agent name and type, with blanks turned to null, only when both agent ids
 * match after trimming. Any mismatch gives (null, null).
 */
package unnamed

internal object AgentIdentityResolver {
    fun resolveAgentIdentity(
        finalAgentId: String?,
        contextAgentId: String?,
        agentName: String?,
        agentType: String?,
    ): Pair<String?, String?> {
        val cleanedFinalAgentId = finalAgentId?.trim()?.orEmpty().orEmpty()
        val cleanedContextAgentId = contextAgentId?.trim()?.orEmpty().orEmpty()

        // A null id becomes empty, so two null ids never count as a match.
        if (cleanedFinalAgentId.isNotEmpty() && cleanedFinalAgentId == cleanedContextAgentId) {
            val cleanedName = agentName?.trim()?.takeIf { it.isNotEmpty() }
            val cleanedType = agentType?.trim()?.takeIf { it.isNotEmpty() }
            return cleanedName to cleanedType
        }

        return null to null
    }
}
