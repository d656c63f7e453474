/*
 * Turns a JSON object into a conversation option, or returns null when any required field is
 * missing or unreadable. The id, display name, avatar and both flags are required, while the
 * description, sources and prompts fall back to empty values. The schedule is handed to the
 * schedule parser, and an unusable schedule only leaves it null. parse relies on the two public
 * helpers below it.
 */
package com.galnetra.work.sdk.agentinstall

import androidx.annotation.Keep
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

@Keep
public data class AccioWorkConversationOption(
    val id: String,
    val displayName: String,
    val description: String,
    val avatar: String,
    val isAvailable: Boolean,
    val isDefault: Boolean,
    val sources: List<String>,
    val prompts: List<String>,
    val schedule: AccioWorkConversationOptionSchedule? = null,
) {
    public companion object {
        public fun parse(json: JSONObject?): AccioWorkConversationOption? {
            if (json == null) return null
            val id = json.optString("id")
            // A missing id comes back from optString as empty, so it is rejected here as well.
            if (id.count() <= 0) return null
            // Presence is checked before optString, because optString would not report a missing
            // or null value.
            if (!json.has("displayName") || json.isNull("displayName")) return null
            if (!json.has("avatar") || json.isNull("avatar")) return null
            val displayName = json.optString("displayName")
            val avatar = json.optString("avatar")
            // Both flags must be readable: "yes" or 2 give true, while "maybe" gives null and
            // rejects the whole option.
            val isAvailable = parseBoolean(json.opt("available")) ?: return null
            val isDefault = parseBoolean(json.opt("default")) ?: return null
            val description = json.optString("description").trim()
            val sources = parseStringList(json.optJSONArray("src"))
            val prompts = parseStringList(json.optJSONArray("prompts"))
            // A bad schedule does not reject the option; the option just has no schedule.
            val schedule = AccioWorkConversationOptionSchedule.parse(json.optJSONObject("schedule"))
            return AccioWorkConversationOption(
                id,
                displayName,
                description,
                avatar,
                isAvailable,
                isDefault,
                sources,
                prompts,
                schedule,
            )
        }

        public fun parseBoolean(raw: Any?): Boolean? {
            if (raw == null || raw == JSONObject.NULL) return null
            if (raw is Boolean) return raw
            // Numbers are truncated to Int first, so 0.5 becomes 0, which gives false.
            if (raw is Number) return raw.toInt() != 0
            if (raw is String) {
                // The root locale keeps lowercasing the same on every device locale.
                return when (raw.trim().lowercase(Locale.ROOT)) {
                    "true", "1", "yes" -> true
                    "false", "0", "no" -> false
                    else -> null
                }
            }
            return null
        }

        public fun parseStringList(array: JSONArray?): List<String> {
            if (array == null) return emptyList()
            val list = ArrayList<String>(array.length())
            // Non-string entries are skipped, so ["a", 3, null] becomes ["a"].
            for (index in 0 until array.length()) {
                (array.opt(index) as? String)?.let(list::add)
            }
            return list
        }
    }
}
