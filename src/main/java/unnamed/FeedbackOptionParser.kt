/*
 * Pulls feedback tag names out of a JSON payload. The payload may be an object with a "data"
 * wrapper, an array of scenes or a single scene object. The parser takes the first scene whose
 * "scene" is "default", then that scene's first component named feedBackOption, then the strings
 * in componentData.config. A missing or mistyped step at any point returns an empty list.
 */
package unnamed

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

/**
 * 反馈标签解析器。
 */
object FeedbackOptionParser {

    private const val FEEDBACK_OPTION_COMPONENT = "feedBackOption"

    /**
     * 解析 [raw] 中的反馈标签列表，返回去除首尾空白、并去掉空项和以 mcns_ 开头的项后的标签名称列表。
     * 解析失败或对应区段不存在时返回空列表。
     */
    fun parseFeedbackOptions(raw: String?): List<String> {
        if (raw == null) return emptyList()
        // Parse failures are caught and turned into an empty list instead of an exception.
        val parsed = runCatching { com.alibaba.fastjson.JSON.parse(raw) }.getOrNull()
            ?: return emptyList()
        // An object without a "data" key is treated as the scene container itself.
        val root = when (parsed) {
            is JSONObject -> (parsed.get("data") ?: parsed)
            else -> parsed
        }
        // Array entries that are not objects are dropped before the scene lookup.
        val scenes: List<JSONObject> = when (root) {
            is JSONArray -> root.mapNotNull { it as? JSONObject }
            is JSONObject -> listOf(root)
            else -> emptyList()
        }
        val defaultScene = scenes.firstOrNull {
            it.getString("scene") == "default"
        } ?: return emptyList()
        val components: List<JSONObject> =
            defaultScene.getJSONArray("component")?.mapNotNull { it as? JSONObject } ?: return emptyList()
        val feedbackOption = components.firstOrNull {
            it.getString("componentName") == FEEDBACK_OPTION_COMPONENT
        } ?: return emptyList()
        val componentData = feedbackOption.getJSONObject("componentData") ?: return emptyList()
        // Non-string entries in config are dropped, and a config that is not an array gives an
        // empty list.
        val config = when (val c = componentData["config"]) {
            is JSONArray -> c.mapNotNull { it as? String }
            else -> null
        } ?: return emptyList()
        // For example, ["  Slow ", "mcns_x", " "] becomes ["Slow"].
        return config
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("mcns_") }
    }

}
