/*
 * Converts a cached conversation page to and from a JSON string with keys items, total, hasMore
 * and fetchedAt. Parsing is lenient and never throws: blank input or any error gives null.
 */
package unnamed

import com.galnetra.work.runtime.vo.ConversationVO
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import kotlin.jvm.JvmStatic

object ConversationPageCodec {

    private const val LOG_TAG = "AccioWork-AgentConvPageCodec"

    @JvmStatic
    fun parsePage(raw: String?): PageCache.CachedPage? {
        if (raw.isNullOrBlank()) return null
        return try {
            val json = JSON.parseObject(raw) ?: return null
            // items is serialized again and parsed to get typed ConversationVO objects; a missing
            // items key gives an empty list.
            val list = JSON.parseArray(
                JSON.toJSONString(json["items"] ?: emptyList<Any>()),
                ConversationVO::class.java
            ) ?: emptyList()
            // Numeric and boolean fields also accept strings, e.g. total "12" gives 12, while
            // missing or unparsable values give 0, false or 0L.
            PageCache.CachedPage(
                list,
                (json["total"] as? Number)?.toInt() ?: toInt(json["total"]),
                (json["hasMore"] as? Boolean) ?: toBoolean(json["hasMore"]),
                (json["fetchedAt"] as? Number)?.toLong() ?: toLong(json["fetchedAt"])
            )
        } catch (t: Throwable) {
            null
        }
    }

    @JvmStatic
    fun serializePage(page: PageCache.CachedPage): String {
        val json = JSONObject()
        json["items"] = page.items
        json["total"] = page.total
        json["hasMore"] = page.hasMore
        json["fetchedAt"] = page.fetchedAt
        return JSON.toJSONString(json)
    }

    /**
     * For strings, only "true" in any letter case counts as true.
     */
    private fun toBoolean(value: Any?): Boolean = when (value) {
        is Boolean -> value
        is String -> value.equals("true", ignoreCase = true)
        else -> false
    }

    private fun toInt(value: Any?): Int = when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: 0
        else -> 0
    }

    private fun toLong(value: Any?): Long = when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: 0L
        else -> 0L
    }
}
