/*
 * Encodes range fetch requests and decodes fetch and hint-status responses, which may arrive as a
 * JSONObject, a Map or a JSON string. Decoding does not throw to the caller: malformed items are
 * skipped, out-of-range numbers become null, and an unreadable fetch response becomes an empty
 * result carrying PARSE_ERROR_CODE.
 */
package unnamed

import kotlin.ranges.IntRange
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

object RangeFetchCodec {
    fun buildRequestBody(
        requestId: String,
        ranges: List<IntRange>,
        maxUnits: Int,
        maxBytes: Int,
    ): Map<String, Any> {
        // Each range is sent as an inclusive [first, last] pair, so 3..5 goes out as [3,5].
        return mapOf(
            "requestId" to requestId,
            "ranges" to JSONArray(
                ranges.map { range ->
                    JSONArray(listOf(range.first, range.last))
                },
            ),
            "maxUnits" to maxUnits,
            "maxBytes" to maxBytes,
        )
    }

    fun parseFetchResponse(raw: Any?): RangeFetchResult {
        val data = toJsonObject(raw)
            ?: return RangeFetchResult(
                units = emptyList(),
                truncated = false,
                nextFrom = null,
                missing = emptyList(),
                reason = PARSE_ERROR_CODE,
            )
        // A negative nextFrom and a blank reason become null, and a missing truncated flag reads
        // as false.
        return RangeFetchResult(
            units = parseUnits(data.getJSONArray("units")),
            truncated = data.getBooleanValue("truncated"),
            nextFrom = data.getInteger("nextFrom")?.takeIf { it >= 0 },
            missing = parseMissingRanges(data.getJSONArray("missing")),
            reason = data.getString("reason")?.takeIf { it.isNotBlank() },
        )
    }

    fun parseHintStatus(raw: Any?): SeqHintResult? {
        val data = toJsonObject(raw) ?: return null
        // A hint status needs a non-blank hintId and requestId and an explicit completed key; if
        // any is absent the whole result is null instead of a defaulted one.
        val hintId = data.getString("hintId")?.takeIf { it.isNotBlank() } ?: return null
        val requestId = data.getString("requestId")?.takeIf { it.isNotBlank() } ?: return null
        if (!data.containsKey("completed")) return null
        // Sequence numbers of zero or less are reported as null.
        return SeqHintResult(
            hintId = hintId,
            requestId = requestId,
            found = data.getBooleanValue("found"),
            completed = data.getBooleanValue("completed"),
            lastSeq = data.getInteger("lastSeq")?.takeIf { it > 0 },
            finalSeq = data.getInteger("finalSeq")?.takeIf { it > 0 },
            reason = data.getString("reason")?.takeIf { it.isNotBlank() },
        )
    }

    private fun toJsonObject(raw: Any?): JSONObject? {
        return when (raw) {
            null -> null
            is JSONObject -> raw
            is Map<*, *> -> runCatching {
                JSONObject().apply {
                    raw.forEach { (key, value) ->
                        if (key == null) return@forEach
                        put(key.toString(), value)
                    }
                }
            }.getOrNull()

            is String -> runCatching { JSON.parseObject(raw) }.getOrNull()
            else -> null
        }
    }

    private fun parseUnits(array: JSONArray?): List<RangeUnit> {
        if (array == null) return emptyList()
        val units = mutableListOf<RangeUnit>()
        for (index in 0 until array.size) {
            // Items that are not objects, or that lack seq, kind or body, are skipped silently, so
            // the list may be shorter than the array.
            val item = array.getJSONObject(index) ?: continue
            val seq = item.getInteger("seq") ?: continue
            val kind = item.getString("kind") ?: continue
            val bodyRaw = item.get("body") ?: continue
            // A body that is not a string is re-serialized, so an object body arrives as its JSON
            // text.
            val body = when (bodyRaw) {
                is String -> bodyRaw
                else -> runCatching { JSON.toJSONString(bodyRaw) }.getOrNull()
            } ?: continue
            units += RangeUnit(
                seq = seq,
                kind = kind,
                body = body,
                msgFinal = item.getBooleanValue("msgFinal"),
            )
        }
        return units.toList()
    }

    private fun parseMissingRanges(array: JSONArray?): List<IntRange> {
        if (array == null) return emptyList()
        val ranges = mutableListOf<IntRange>()
        for (index in 0 until array.size) {
            val item = array.getJSONArray(index) ?: continue
            // Pairs with fewer than two entries and reversed pairs are dropped: [3,5] gives 3..5,
            // while [5,3] gives nothing.
            if (item.size < 2) continue
            val start = item.getIntValue(0)
            val end = item.getIntValue(1)
            if (end >= start) {
                ranges += start..end
            }
        }
        return ranges.toList()
    }

    const val PARSE_ERROR_CODE = "PARSE_ERROR"
    const val TABLE_GONE_CODE = "TABLE_GONE"
    const val ARCHIVE_DISABLED_CODE = "ARCHIVE_DISABLED"
}
