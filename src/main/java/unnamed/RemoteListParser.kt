/*
 * Pulls list text and a total count out of loosely shaped remote results, which may be JSON
 * objects, arrays, JSON-encoded strings or other values. Both walks recurse: they re-parse strings
 * as JSON and descend into objects until they reach an array, a known list key or a number. The
 * Safely entry points turn any thrown error into null.
 */
package unnamed

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

object RemoteListParser {
    const val TAG = "AccioWork-${"RemoteListParser"}"

    /**
     * Any failure during extraction, such as unparseable JSON, yields null instead of propagating.
     */
    fun extractTextSafely(result: Any?): String? {
        return try {
            extractText(result)
        } catch (_: Throwable) {
            null
        }
    }

    fun parseTotalCountSafely(result: Any?): Int? {
        return try {
            parseTotalCount(result)
        } catch (_: Throwable) {
            null
        }
    }

    fun extractPayloadText(source: JSONObject): String? {
        val data = source.get("data")
        // Descends into data only when data is a list, a string, or an object holding one of
        // DATA_KEYS. For example, {"data":{"list":[1]}} resolves to the inner object and returns
        // "[1]".
        val target = if (data is JSONArray || data is String) {
            data
        } else if (data is JSONObject && DATA_KEYS.any { data.get(it) != null }) {
            data
        } else {
            source
        }
        val value = when (target) {
            is JSONObject -> DATA_KEYS.firstNotNullOfOrNull { key ->
                extractText(target.get(key))
            }
            else -> extractText(target)
        }
        return value
    }

    /**
     * A root total wins over data.total. Strings are trimmed, so " 12 " gives 12 while "1.5" gives
     * null.
     */
    fun getTotalCount(source: JSONObject): Int? {
        val rootTotal = toIntOrNull(source.get("total"))
        if (rootTotal != null) {
            return rootTotal
        }
        val data = source.get("data") as? JSONObject
        return data?.let { toIntOrNull(it.get("total")) }
    }

    private fun extractText(value: Any?): String? {
        return when (value) {
            null -> null
            is JSONArray -> value.toJSONString()
            is JSONObject -> extractPayloadText(value)
            is String -> {
                val trimmed = value.trim().toString()
                if (trimmed.isBlank()) {
                    null
                } else if (trimmed.startsWith("[")) {
                    trimmed
                } else {
                    val parsed = JSON.parse(trimmed)
                    // If parsing returns the same string, recursing would never end, so the result
                    // is null.
                    if (parsed == null || parsed == trimmed) {
                        null
                    } else {
                        extractText(parsed)
                    }
                }
            }
            else -> extractText(JSON.toJSONString(value))
        }
    }

    private fun parseTotalCount(value: Any?): Int? {
        return when (value) {
            null -> null
            is JSONObject -> getTotalCount(value)
            is Number -> value.toInt()
            is String -> {
                val trimmed = value.trim().toString()
                // Array text carries no total, so it is rejected before parsing.
                if (trimmed.isBlank() || trimmed.startsWith("[")) {
                    null
                } else {
                    runCatching { JSON.parse(trimmed) }.getOrNull()?.let { parsed ->
                        if (parsed != trimmed) {
                            parseTotalCount(parsed)
                        } else {
                            null
                        }
                    }
                }
            }
            else -> null
        }
    }

    /**
     * Keys are tried in this order, and the first one that yields text wins.
     */
    private val DATA_KEYS = listOf(
        "data",
        "list",
        "items",
        "records",
        "agents",
        "conversations"
    )

    private fun toIntOrNull(raw: Any?): Int? {
        return when (raw) {
            is Number -> raw.toInt()
            is String -> raw.trim().toString().toIntOrNull()
            else -> null
        }
    }
}
