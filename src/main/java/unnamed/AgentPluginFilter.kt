/*
 * Decides which plugin items an agent may see, using a deny map and a hidden map that are both
 * keyed by agent type. Each map is parsed from a JSON config string, or falls back to the built-in
 * defaults when that string is missing or invalid. resolvePluginId picks the agent's id.
 * filterPlugins then drops hidden plugins outright, and drops denied plugins unless they are
 * bound. Every id is compared after stripLocalPrefix trims it and removes a "local:" prefix, so
 * "local:x" and " x" match.
 */
package unnamed

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

object AgentPluginFilter {
    /**
     * Deny map: for each current agent type, the plugin types it may not see unless they are
     * bound.
     */
    @JvmField
    val DEFAULT_RULES: Map<String, Set<String>> = mapOf(
        "accio-com-buyer-assistant" to setOf("1688-seller-assistant", "alibaba-com-seller-assistant"),
        "1688-seller-assistant" to setOf("accio-com-buyer-assistant", "alibaba-com-seller-assistant"),
    )

    /**
     * Key "*" applies to every agent type, and its set is merged with the current type's own
     * entry.
     */
    @JvmField
    val DEFAULT_HIDDEN_RULES: Map<String, Set<String>> = mapOf(
        "*" to setOf("1688-seller-assistant"),
    )

    @JvmField
    val CONFIG_PREFS_NAME = "accio_work_agent_config"

    @JvmField
    val DENYLIST_KEY = "mobile_agent_plugin_denylist"

    @JvmField
    val HIDDEN_ENABLED_KEY = "mobile_agent_plugin_hidden_enabled"

    @JvmField
    val HIDDEN_RULES_KEY = "mobile_agent_plugin_hidden_rules"

    /**
     * Precedence: the two fixed package codes win, then a trimmed non-empty agentType, then the
     * stripped source id. For example, agentType "  " with source "local:abc" returns "abc". The
     * result is null only when all three give nothing.
     */
    @JvmStatic
    fun resolvePluginId(agentType: String?, packageCode: String?, sourcePluginId: String?): String? {
        val normalizedAgentType = agentType?.trim()
        if (packageCode?.trim() == "agent-cc3d4d0d-ec7e-4391-8312-5411b5255405") {
            return "accio-com-buyer-assistant"
        }
        if (packageCode?.trim() == "agent-9601f3a0-a283-4d87-8a51-b9540d357daa") {
            return "1688-seller-assistant"
        }
        if (!normalizedAgentType.isNullOrEmpty()) {
            return normalizedAgentType
        }
        val normalizedRawPluginId = stripLocalPrefix(sourcePluginId)
        if (normalizedRawPluginId.isNotEmpty()) {
            return normalizedRawPluginId
        }
        return null
    }

    @JvmStatic
    fun filterPlugins(
        plugins: List<ComposePluginItem>,
        agentType: String?,
        boundPluginIds: Collection<String>,
        configuredValue: String?,
        hiddenConfiguredValue: String? = null,
        hiddenEnabled: Boolean = true,
    ): List<ComposePluginItem> {
        // A null agentType, or one with no entry, yields an empty deny set.
        val effectiveRules = parseRuleMap(configuredValue) ?: DEFAULT_RULES
        val normalizedCurrent = agentType?.trim()
        val deniedTypes = effectiveRules[normalizedCurrent].orEmpty()
        val hiddenRules = if (hiddenEnabled) {
            parseRuleMap(hiddenConfiguredValue) ?: DEFAULT_HIDDEN_RULES
        } else {
            emptyMap()
        }
        // When hiddenEnabled is false, this set is empty and only the deny map applies.
        val hiddenTypes = (hiddenRules["*"].orEmpty() + hiddenRules[normalizedCurrent].orEmpty())
        // Returns the input list itself, not a copy.
        if (deniedTypes.isEmpty() && hiddenTypes.isEmpty()) {
            return plugins
        }

        val normalizedBoundAgentTypes = boundPluginIds
            .map(::stripLocalPrefix)
            .toSet()
        // The key is the stripped manifest id, or the stripped plugin id when the manifest id is
        // empty. Hidden always wins over binding. A denied plugin stays only if its key or its
        // stripped id is bound. For example, with deny {"b"} and bound ["local:b"], a plugin with
        // manifestId "b" is kept.
        return plugins.filter { plugin ->
            val key = stripLocalPrefix(plugin.manifestId).ifEmpty { stripLocalPrefix(plugin.id) }
            if (hiddenTypes.contains(key)) {
                return@filter false
            }
            !deniedTypes.contains(key) ||
                normalizedBoundAgentTypes.contains(key) ||
                normalizedBoundAgentTypes.contains(stripLocalPrefix(plugin.id))
        }
    }

    /**
     * Returns false only for "0", "off", "false" or "no", ignoring case and surrounding spaces.
     * Null, blank and any other text give true.
     */
    @JvmStatic
    fun isDisabledFlag(configuredValue: String?): Boolean {
        return when (configuredValue?.trim()?.lowercase()) {
            "0", "off", "false", "no" -> false
            else -> true
        }
    }

    /**
     * Returns null, rather than a partial map, for any of these: blank text, a parse failure,
     * non-object JSON, an empty key, a key repeated after trimming, a non-array value, or an item
     * that is not a string or strips to empty. Items are kept in order with duplicates dropped.
     */
    @JvmStatic
    fun parseRuleMap(value: String?): Map<String, Set<String>>? {
        if (value.isNullOrBlank()) {
            return null
        }
        val parsed = runCatching { JSON.parse(value, 0) }.getOrNull() as? JSONObject ?: return null
        val result = linkedMapOf<String, Set<String>>()
        parsed.forEach { (rawKey, rawValue) ->
            val key = rawKey.trim()
            if (key.isEmpty() || result.containsKey(key)) {
                return null
            }
            val array = rawValue as? JSONArray ?: return null
            val values = linkedSetOf<String>()
            array.forEach { rawItem ->
                val item = rawItem as? String ?: return null
                val normalizedItem = stripLocalPrefix(item)
                if (normalizedItem.isEmpty()) {
                    return null
                }
                values += normalizedItem
            }
            result[key] = values
        }
        return result
    }

    @JvmStatic
    fun stripLocalPrefix(value: String?): String {
        return value?.trim()?.removePrefix("local:").orEmpty()
    }
}
