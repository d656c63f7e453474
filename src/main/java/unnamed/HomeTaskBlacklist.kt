/*
 * Decides whether a home task is blocked and returns a reason code, or null. The source prefix and
 * agent key hits come first. Pending checks apply only when no hit matched.
 */
package unnamed

internal data class HomeTaskBlacklist(
    val srcPrefixes: List<String> = emptyList(),
    val homeAgentKeys: List<String> = emptyList()
) {
    fun findBlockReason(
        src: String?,
        sourceResolved: Boolean,
        agentType: String?,
        isAccio: Boolean,
        agentReady: Boolean
    ): String? {
        // A null source becomes an empty string, and prefixes compare case-insensitively: " Feed/x
        // " matches "feed".
        val s = (src ?: "").trim().lowercase()
        val srcHit = srcPrefixes.any { p -> p.isNotEmpty() && s.startsWith(p.lowercase()) }
        // Agent keys need an exact, case-sensitive match after trimming; isAccio matches only if
        // "accio" is listed.
        val homeHit = (agentType != null && homeAgentKeys.contains(agentType.trim())) ||
            (isAccio && homeAgentKeys.contains("accio"))
        if (srcHit && homeHit) return "both"
        if (srcHit) return "src_prefix"
        if (homeHit) return "home_agent_key"
        // A configured but unresolved source blocks the task until it resolves.
        if (srcPrefixes.isNotEmpty() && !sourceResolved) return "source_pending"
        if (homeAgentKeys.isNotEmpty() && !agentReady) return "agent_pending"
        return null
    }
}
