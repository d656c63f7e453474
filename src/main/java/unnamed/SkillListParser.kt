/*
 * Turns a JSON string into a list of Skill objects using fastjson, returning an empty list instead
 * of throwing for blank, malformed or unrecognised input. The skill array is taken from the top
 * level or found under result or data keys, nested to any depth. Each object in it is read field
 * by field, with fallbacks into a nested remoteMeta object. Items that are not objects, or that
 * lack an id or a name, are dropped.
 */
package unnamed

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.util.Locale
import kotlin.jvm.JvmStatic

object SkillListParser {
    @JvmStatic
    fun parseSkills(raw: String?): List<Skill> {
        if (raw.isNullOrBlank()) return emptyList()
        val parsed = runCatching { JSON.parse(raw!!) }.getOrNull() ?: return emptyList()
        val array = extractArray(parsed) ?: return emptyList()
        return array.mapNotNull { item -> (item as? JSONObject)?.let(::parseSkill) }
    }

    private fun extractArray(value: Any?): JSONArray? {
        when (value) {
            is JSONArray -> return value
            is JSONObject -> {
                // A direct result array is tried before data. If it fails the shape check, the
                // loop below still tries data and nested objects; for example,
                // {"data":{"result":[{"id":"a","name":"b"}]}} is found on the second key.
                val arr = (value["result"] as? JSONArray) ?: (value["data"] as? JSONArray)
                if (arr != null && isSkillArray(arr)) return arr
                for (key in listOf("result", "data")) {
                    extractArray(value[key])?.takeIf(::isSkillArray)?.let { return it }
                }
            }
        }
        return null
    }

    private fun isSkillArray(arr: JSONArray): Boolean {
        // An empty array counts as a skill array, and only the first element's keys are checked.
        if (arr.isEmpty()) return true
        val first = arr.firstOrNull() as? JSONObject ?: return false
        return first.containsKey("id")
            || first.containsKey("skillId")
            || first.containsKey("name")
            || first.containsKey("displayName")
            || first.containsKey("remoteMeta")
    }

    private fun parseSkill(json: JSONObject): Skill? {
        val remoteMeta = json.getJSONObject("remoteMeta")
        // Each field falls back to the next source while the current value is blank
        val id = (json.getString("id") ?: "")
            .ifBlank { json.getString("skillId") ?: "" }
            .ifBlank { remoteMeta?.getString("id") ?: "" }
            .ifBlank { remoteMeta?.getString("skillId") ?: "" }
        val name = (json.getString("name") ?: "")
            .ifBlank { json.getString("displayName") ?: "" }
            .ifBlank { remoteMeta?.getString("name") ?: "" }
            .ifBlank { remoteMeta?.getString("displayName") ?: "" }
        // Blank counts as missing in each fallback chain, and a skill with no usable id or name is
        // dropped.
        if (id.isBlank() || name.isBlank()) return null
        val installPath = (json.getString("installPath") ?: "")
            .ifBlank { remoteMeta?.getString("installPath") ?: "" }
        val description = (json.getString("description") ?: "")
            .ifBlank { json.getString("displayDescription") ?: "" }
            .ifBlank { remoteMeta?.getString("description") ?: "" }
            .ifBlank { remoteMeta?.getString("displayDescription") ?: "" }
        val official = getBoolean(json, "official") || getBoolean(remoteMeta, "official")
        // enabled defaults to true when absent and, unlike official, is not looked up in
        // remoteMeta.
        val enabled = getBoolean(json, "enabled", true)
        val status = json.getString("status") ?: ""
        val groupId = (json.getString("groupId") ?: "")
            .ifBlank { remoteMeta?.getString("groupId") ?: "" }
        return Skill(
            id = id,
            name = name,
            installPath = installPath,
            description = description.trim(),
            official = official,
            enabled = enabled,
            status = status,
            groupId = if (groupId.isBlank()) null else groupId
        )
    }

    private fun getBoolean(obj: JSONObject?, key: String, fallback: Boolean = false): Boolean {
        // A present key with a null or unrecognised value also yields the fallback. Strings count
        // as true only for "true" (in any case) or "1". Numbers are truncated, so 0.5 reads as
        // false.
        if (obj == null || !obj.containsKey(key)) return fallback
        return when (val value = obj[key]) {
            is Boolean -> value
            is String -> {
                val lowercased = value.lowercase(Locale.getDefault())
                lowercased == "true" || lowercased == "1"
            }
            is Number -> value.toInt() != 0
            else -> fallback
        }
    }
}
