/*
 * Decides whether an agent is unavailable on mobile by checking its trimmed type against a JSON
 * array of type names read from OrangeConfig. The config string falls back to a built-in
 * one-element array when the lookup throws, returns null or returns blank. parseAgentTypes turns
 * that string into a set, and any malformed or non-array JSON gives an empty set, so no agent is
 * flagged.
 */
package unnamed

import com.galnetra.work.runtime.vo.AgentVO
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.taobao.orange.OrangeConfig

internal object AgentConfigChecker {
    private const val CONFIG_GROUP = "accio_work_agent_config"
    private const val UNAVAILABLE_AGENT_TYPES_KEY = "mobile_unavailable_agent_types"
    private const val DEFAULT_UNAVAILABLE_AGENT_TYPES = "[\"omni-ecommerce-manager\"]"

    fun isMobileUnavailable(agent: AgentVO): Boolean =
        agent.agentType.containsAgentType(getUnavailableAgentTypesConfig())

    /**
     * A null or blank type is never matched; " x " matches a configured "x" because both sides are
     * trimmed.
     */
    fun String?.containsAgentType(configuredValue: String?): Boolean {
        val currentType = this?.trim().orEmpty()
        if (currentType.isEmpty()) return false

        return configuredValue.parseAgentTypes().contains(currentType)
    }

    fun String?.parseAgentTypes(): Set<String> {
        if (isNullOrBlank()) return emptySet()

        // Parse errors are swallowed and a JSON object casts to null, so both give an empty set.
        val jsonArray = runCatching { JSON.parse(this) as? JSONArray }.getOrNull()
            ?: return emptySet()

        // Numbers and other non-string elements, and blank strings, are dropped; duplicates
        // collapse.
        return jsonArray
            .mapNotNull { element -> (element as? String)?.trim()?.takeIf { it.isNotEmpty() } }
            .toSet()
    }

    /**
     * A non-blank but malformed value is returned as is, not replaced by the default.
     */
    private fun getUnavailableAgentTypesConfig(): String =
        runCatching {
            OrangeConfig.getInstance()
                .getConfig(
                    CONFIG_GROUP,
                    UNAVAILABLE_AGENT_TYPES_KEY,
                    DEFAULT_UNAVAILABLE_AGENT_TYPES,
                )?.takeIf { it.isNotBlank() }
        }.getOrNull() ?: DEFAULT_UNAVAILABLE_AGENT_TYPES
}
