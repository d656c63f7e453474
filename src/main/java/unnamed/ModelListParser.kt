/*
 * Turns a JSON model-list payload into a list of ModelVO with no duplicate ids, using fastjson.
 * parseJsonArray finds the provider groups and findExtension finds an "ext" object; both search
 * through the same wrapper keys. parseModelList combines them and flattens each group's models,
 * using label overrides and a server clock offset taken from the extension. The offset is only
 * nonzero if stampReceivedAt has already written "_appModelReceivedAt" into the raw payload before
 * parsing. The lenient readers coerce loosely typed fields.
 */
package unnamed

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import kotlin.jvm.JvmStatic

object ModelListParser {
    @JvmField
    val wrapperKeys = listOf("providers", "result", "data", "list", "items", "records")

    @JvmStatic
    fun parseModelList(raw: String): List<ModelVO> {
        // Blank or unparseable input, or input with no model list, falls back to ModelVO.ALL.
        val modelList = parseJsonArray(raw) ?: return ModelVO.ALL
        // The payload is parsed a second time here. A top-level array gives a null root, so there
        // is no extension and the offset is 0.
        val root = runCatching { JSON.parse(raw) as? JSONObject }.getOrNull()
        val ext = findExtension(root)
        val receivedAt = root?.readDouble("_appModelReceivedAt")?.toLong()
        // Offset between server time and the moment the payload was received
        val offsetMs = if (ext != null) {
            // Example: serverTime 1000500 and receivedAt 1000000 give an offset of 500. If either
            // value is missing, the offset is 0.
            ext.readDouble("serverTime")?.toLong()?.let { serverTime -> receivedAt?.let { serverTime - it } } ?: 0L
        } else 0L
        val labels = ext?.getJSONArray("labelList")
        // Labels are keyed by targetModelCode, and entries whose labelKey is "auto" are skipped.
        // When two labels target the same model, associateBy keeps the last one.
        val labelMap = if (ext != null && labels != null) {
            labels.filterIsInstance<JSONObject>()
                .filter { it.getString("labelKey") != "auto" }
                .associateBy { it.getString("targetModelCode") }
        } else emptyMap()
        val models = mutableListOf<ModelVO>()
        for (group in modelList.filterIsInstance<JSONObject>()) {
            val providerCode = group.getString("provider")
            val providerName = group.getString("providerDisplayName") ?: providerCode
            val items = group.getJSONArray("modelList") ?: JSONArray()
            for (m in items.filterIsInstance<JSONObject>()) {
                // Visibility defaults to true, so only an explicit false, a "false" string or a
                // zero hides a model.
                if (m.getBoolean("visible", true) == false) continue
                // modelName stands in for a missing modelCode. An entry with neither is skipped.
                val modelCode = m.getString("modelCode") ?: m.getString("modelName") ?: continue
                if (modelCode.startsWith("auto:")) continue
                val label = labelMap[modelCode]
                // The display name comes from the label first, then modelDisplayName, then the
                // code itself.
                val displayName = label?.getString("displayName") ?: m.getString("modelDisplayName") ?: modelCode
                // The usage multiplier comes from the label first, then usageMultiple, then
                // usageMultiplier. The discount is the first valid discountList entry, otherwise
                // the single "discount" object.
                models.add(
                    ModelVO(
                        id = modelCode,
                        name = displayName,
                        provider = providerCode,
                        providerName = providerName,
                        modelDesc = m.getString("modelDesc"),
                        usageDesc = m.getString("usageDesc"),
                        usageLevel = m.readInt("usageLevel"),
                        freeUse = m.getBoolean("freeUse", true),
                        locked = m.getBoolean("locked", false),
                        multimodal = m.getBoolean("multimodal", false),
                        isDefault = m.getBoolean("isDefault", false),
                        nameKey =
                            m.getString("modelDisplayNameKey")?.takeUnless { it.isBlank() },
                        usageMultiplier = label?.readDouble("usageMultiple")
                            ?: m.readDouble("usageMultiple")
                            ?: m.readDouble("usageMultiplier"),
                        effectiveMultiplier = m.readDouble("effectiveMultiple"),
                        discount = m.getJSONArray("discountList")?.let { list ->
                            list.filterIsInstance<JSONObject>()
                                .mapNotNull { parseDiscount(it) }
                                .firstOrNull() ?: parseDiscount(m.getJSONObject("discount"))
                        } ?: parseDiscount(m.getJSONObject("discount")),
                        clockOffsetMs = offsetMs,
                    ),
                )
            }
        }
        // Ids are compared case-insensitively and the first one wins, so "X" followed by "x" keeps
        // only "X". ModelVO.DEFAULT is put at the front only when no id already matches it.
        val seen = mutableSetOf<String>()
        //去重
        val unique = models.filter { seen.add(it.id.lowercase()) }
        //判断是否包含给定id
        return if (unique.any { it.id.equals(ModelVO.DEFAULT.id, ignoreCase = true) }) unique else listOf(ModelVO.DEFAULT) + unique
    }

    /**
     * Searches depth-first. An "ext" at the current level wins before the wrapper keys are
     * searched in their listed order.
     */
    fun findExtension(value: JSONObject?): JSONObject? {
        if (value == null) return null

        value.getJSONObject("ext")?.let { return it }

        for (key in wrapperKeys) {
            val nested = findExtension(value[key] as? JSONObject)
            if (nested != null) return nested
        }

        return null
    }

    /**
     * A bare array is returned as it is. An object holding "modelList" counts as one provider
     * group and is wrapped in a one-element array. Scalars give null.
     */
    fun findModelListArray(value: Any?): JSONArray? {
        when (value) {
            is JSONArray -> return value
            is JSONObject -> {
                if (value.containsKey("modelList")) {
                    return JSONArray().apply {
                        add(value)
                    }
                }

                for (key in wrapperKeys) {
                    val nested = findModelListArray(value[key])
                    if (nested != null) return nested
                }
            }

            else -> return null
        }
        return null
    }

    /**
     * Parse errors are caught and turned into null, so the caller falls back to ModelVO.ALL
     * instead of failing.
     */
    fun parseJsonArray(raw: String): JSONArray? {
        if (raw.isBlank()) return null

        return runCatching {
            findModelListArray(JSON.parse(raw))
        }.getOrNull()
    }

    /**
     * Going through toString lets both numbers and numeric strings parse. NaN and infinite values
     * give null.
     */
    fun JSONObject.readDouble(key: String): Double? {
        val value = this[key]?.toString() ?: return null

        return value.toDoubleOrNull()?.takeIf { it.isFinite() }
    }

    /**
     * A string is true only if it equals "true" in any case, and a number is true when it is
     * nonzero. Other types give the default.
     */
    fun JSONObject.getBoolean(key: String, default: Boolean = false): Boolean = when (val value =
        this[key]) {
        null -> default
        is Boolean -> value
        is String -> value.equals("true", ignoreCase = true)
        is Number -> value.toInt() != 0
        else -> default
    }

    /**
     * Numbers are truncated, so 2.9 becomes 2. Strings that are not integers give null.
     */
    fun JSONObject.readInt(key: String): Int? = when (val value = this[key]) {
        null -> null
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }

    /**
     * Returns null unless state is ACTIVE or STANDBY, badgeText is not blank after trimming, and
     * discountedMultiple is finite. The active time bounds are optional.
     */
    fun parseDiscount(value: JSONObject?): RateLimitWindow? {
        if (value == null) return null

        val state = value.getString("state")?.takeIf { it == "ACTIVE" || it == "STANDBY" } ?: return null
        val badgeText = value.getString("badgeText")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return RateLimitWindow(
            state = state,
            badgeText = badgeText,
            discountedMultiplier = value.readDouble("discountedMultiple") ?: return null,
            activeStart = value.readDouble("activeStart")?.toLong(),
            activeEnd = value.readDouble("activeEnd")?.toLong(),
            activeBadgeText = value.getString("activeBadgeText"),
            standbyBadgeText = value.getString("standbyBadgeText"),
            discountDesc = value.getString("discountDesc"),
        )
    }

    /**
     * Writes the current epoch milliseconds only into object payloads that contain an extension.
     * Any other payload is returned unchanged.
     */
    fun stampReceivedAt(raw: String): String {
        val root = JSON.parse(raw)
        if (root !is JSONObject || findExtension(root) == null) return raw

        root["_appModelReceivedAt"] = System.currentTimeMillis()
        return root.toJSONString()
    }

    const val logTag = "AccioWork-" + "ModelListParser"
}
