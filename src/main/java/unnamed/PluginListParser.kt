/*
 * Turns a raw JSON string, parsed with fastjson, into plugin items or plugin id lists.
 * parsePluginList finds a plugin array, possibly nested under result or data, and runs each object
 * through parsePlugin. parsePlugin drops entries that lack an id or a name, are not installed, are
 * disabled, or have no pluginId key and no qualifying skills or sub-agents. parsePluginIds takes a
 * pluginIds array, keeps non-blank strings and lets AgentFilter remove excluded ids. Blank input,
 * a parse failure or a missing array gives an empty list instead of an exception.
 */
package unnamed

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.util.Locale

object PluginListParser {
    @JvmStatic
    fun parsePluginList(raw: String?): List<ComposePluginItem> {
        if (raw.isNullOrBlank()) return emptyList()
        // runCatching turns malformed JSON into an empty list, and the elvis covers a null parse
        // result.
        val parsed = runCatching { JSON.parse(raw) }.getOrNull() ?: return emptyList()
        val arr = findPluginArray(parsed) ?: return emptyList()
        return arr.mapNotNull { any ->
            val obj = any as? JSONObject ?: return@mapNotNull null
            // Non-object elements and objects rejected by parsePlugin are both dropped.
            parsePlugin(obj)
        }
    }

    @JvmStatic
    fun parsePluginIds(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        val parsed = runCatching { JSON.parse(raw) }.getOrNull() ?: return emptyList()
        val arr = findPluginIdArray(parsed) ?: return emptyList()
        val ids = arr.mapNotNull { any ->
            val text = any as? String ?: return@mapNotNull null
            // Non-string elements are dropped rather than converted, so ["a", 5, " "] keeps only
            // "a" before exclusion filtering.
            text.takeIf { it.isNotBlank() }
        }
        return AgentFilter.filterOutExcludedPluginIds(ids)
    }

    /**
     * A bare array is returned without the shape check. For an object, a direct result array is
     * preferred over data; otherwise the search descends into result, then data.
     */
    fun findPluginArray(value: Any?): JSONArray? {
        when (value) {
            is JSONArray -> return value
            is JSONObject -> {
                val result = value["result"] as? JSONArray ?: value["data"] as? JSONArray
                if (result != null && looksLikePluginArray(result)) return result
                // Because both keys are retried recursively, a data array is still reached when
                // result held an array that failed looksLikePluginArray. For example,
                // {"data":{"result":[{"id":"x"}]}} is found through data.
                for (key in listOf("result", "data")) {
                    val found = findPluginArray(value[key])
                    if (found != null && looksLikePluginArray(found)) return found
                }
            }
        }
        return null
    }

    /**
     * Unlike findPluginArray there is no shape check: pluginIds wins, then result, then data.
     */
    fun findPluginIdArray(value: Any?): JSONArray? {
        when (value) {
            is JSONArray -> return value
            is JSONObject -> {
                val ids = value["pluginIds"] as? JSONArray
                if (ids != null) return ids
                return findPluginIdArray(value["result"]) ?: findPluginIdArray(value["data"])
            }
        }
        return null
    }

    fun looksLikePluginArray(array: JSONArray): Boolean {
        // Only the first element is inspected. An empty array is accepted and leads to an empty
        // list.
        if (array.isEmpty()) return true
        val first = array.firstOrNull() as? JSONObject ?: return false
        return first.containsKey("id")
            || first.containsKey("pluginId")
            || first.containsKey("name")
            || first.containsKey("pluginCode")
            || first.containsKey("displayName")
            || first.containsKey("globalSkills")
            || first.containsKey("subAgents")
    }

    fun parsePlugin(obj: JSONObject): ComposePluginItem? {
        // Records whether the pluginId key is present even if its value is blank, which matters
        // for the gate below.
        val hasPluginId = obj.containsKey("pluginId")
        val id = obj.getString("id")?.takeIf { it.isNotBlank() }
            ?: obj.getString("pluginId")?.takeIf { it.isNotBlank() }
            ?: return null
        val name = obj.getString("name")?.takeIf { it.isNotBlank() }
            ?: obj.getString("pluginCode")?.takeIf { it.isNotBlank() }
            ?: obj.getString("displayName")?.takeIf { it.isNotBlank() }
            ?: return null
        // A non-blank status string overrides the installed flag. For example, status "disabled"
        // with installed true stays "disabled" and is rejected. The comparison is case-sensitive,
        // so "Installed" is rejected too.
        val status = obj.getString("status")?.takeIf { it.isNotBlank() }
            ?: if (getBooleanFlag(obj, "installed")) "installed" else ""
        if (status != "installed") return null
        // A missing enabled key counts as enabled.
        val enabled = getBooleanFlag(obj, "enabled", defaultValue = true)
        if (!enabled) return null
        val skills = parseGlobalSkills(obj)
        // Objects without a pluginId key need at least one global-scope skill or one public
        // sub-agent.
        if (!hasPluginId && !hasGlobalOrPublicSkills(obj)) return null
        val code = obj.getString("pluginCode").orEmpty()
        // Authorization is supported either by flag or by an "ali1688" OAuth connector
        val supportsAli1688Authorization = getBooleanFlag(obj, "supportsAli1688Authorization") ||
            ((obj["connectors"] as? JSONObject)?.get("oauth") as? JSONObject)?.containsKey("ali1688") == true

        // Arguments are positional and must follow ComposePluginItem's parameter order. groupId
        // may be null, while the other strings default to empty.
        return ComposePluginItem(
            id,
            name,
            code,
            obj.getString("manifestId").orEmpty(),
            obj.getString("displayName").orEmpty(),
            obj.getString("version")?.trim().orEmpty(),
            obj.getString("description")?.trim().orEmpty(),
            obj.getString("icon").orEmpty(),
            enabled,
            status,
            AgentFilter.run { id.isExcludedPluginId() },
            getBooleanFlag(obj, "official"),
            obj.getString("groupId"),
            skills,
            supportsAli1688Authorization,
        )
    }

    fun parseGlobalSkills(obj: JSONObject): List<PluginGlobalSkill> {
        // Only skills whose scope is exactly "global" are kept. A missing name or description
        // becomes an empty string.
        val arr = obj["globalSkills"] as? JSONArray ?: return emptyList()
        return arr.mapNotNull { skillAny ->
            val skill = skillAny as? JSONObject ?: return@mapNotNull null
            val scope = skill.getString("scope").orEmpty()
            if (scope != "global") return@mapNotNull null
            PluginGlobalSkill(
                skill.getString("name").orEmpty(),
                skill.getString("description").orEmpty(),
                scope,
            )
        }
    }

    fun hasGlobalOrPublicSkills(obj: JSONObject): Boolean {
        val skills = obj["globalSkills"] as? JSONArray
        if (skills != null && skills.isNotEmpty() &&
            skills.any { it is JSONObject && it.getString("scope") == "global" }
        ) return true

        val subAgents = obj["subAgents"] as? JSONArray
        return subAgents?.isNotEmpty() == true &&
            subAgents.any { it is JSONObject && it.getString("visibility") == "public" }
    }

    /**
     * A missing key, a null value or an unknown type gives defaultValue. For example, "TRUE" and
     * "1" give true, "yes" gives false, and 2.7 truncates to 2 and gives true, while 0.5 truncates
     * to 0 and gives false.
     */
    fun getBooleanFlag(obj: JSONObject?, key: String, defaultValue: Boolean = false): Boolean {
        if (obj == null || !obj.containsKey(key)) return defaultValue
        return when (val value = obj[key]) {
            is Boolean -> value
            is String -> value.lowercase(Locale.getDefault()).let { it == "true" || it == "1" }
            is Number -> value.toInt() != 0
            else -> defaultValue
        }
    }
}
