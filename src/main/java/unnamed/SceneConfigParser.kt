/*
 * Parses a fastjson scene payload into a SceneResult that holds an optional ChatConfig and a list
 * of home agent entries. parseScene unwraps nested "data" wrappers with collectObjects and picks
 * the object whose scene is "default". It then reads two components whose names depend on
 * isAccioCn. The field helpers trim strings, accept only exact integral numbers and https URLs
 * with a host, and drop duplicate keys. A config with an invalid required field becomes null, and
 * any exception thrown during parsing yields SceneResult.empty().
 */
package unnamed

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.math.BigDecimal
import java.net.URI

internal object SceneConfigParser {
    /**
     * @return `null` means the blacklist field is invalid.
     */
    fun parseBlacklist(raw: Any?): HomeTaskBlacklist? {
        val obj = raw as? JSONObject ?: return null
        // Either list holding a non-string element rejects the whole blacklist, while a missing
        // list key counts as an empty list.
        val srcPrefixes = obj.readStringList("srcPrefixes") ?: return null
        val homeAgentKeys = obj.readStringList("homeAgentKeys") ?: return null
        return HomeTaskBlacklist(srcPrefixes, homeAgentKeys)
    }

    fun JSONObject.readStringList(key: String): List<String>? {
        // An absent key gives an empty list but a present non-array gives null, so callers can
        // tell a missing field from a malformed one.
        if (!containsKey(key)) return emptyList()
        val list = this[key] as? JSONArray ?: return null
        if (list.any { it !is String }) return null
        // For example, [" a ", "a", ""] becomes ["a"] after trimming, dropping blanks and removing
        // duplicates.
        return list.map { (it as String).trim() }.filter { it.isNotEmpty() }.distinct()
    }

    fun List<JSONObject>.findComponentData(name: String): JSONObject? {
        // The result is null when no component matches or when the matching component's data is
        // not a JSON object.
        return firstOrNull { it["componentName"] == name }?.get("componentData") as? JSONObject
    }

    fun parseFatigue(data: JSONObject): HomeTaskFatigue? {
        val mode = data.getTrimmedString("mode") ?: return null
        // Any mode outside these three rejects the fatigue config.
        if (mode !in setOf("memory_once", "persistent_once", "persistent_count")) return null
        // maxCount is read only for persistent_count. When present it must be a positive exact
        // integer, or the fatigue is rejected; otherwise it stays null.
        val maxCount = if (mode == "persistent_count" && data.containsKey("maxCount")) {
            parseLong(data["maxCount"])?.takeIf { it > 0 } ?: return null
        } else {
            null
        }
        // A missing intervalSeconds defaults to 0, but a present value that is negative or not
        // integral rejects the config.
        val intervalSeconds = if (data.containsKey("intervalSeconds")) {
            parseLong(data["intervalSeconds"])?.takeIf { it >= 0 } ?: return null
        } else {
            0L
        }
        return HomeTaskFatigue(mode, maxCount, intervalSeconds)
    }

    fun parseHttpsUrl(raw: Any?): String? {
        val value = (raw as? String)?.trim() ?: return null
        // Malformed text makes URI throw, and runCatching turns that into null.
        return runCatching {
            val uri = URI(value)
            // The trimmed value is kept only for an https scheme, in any letter case, with a
            // non-empty host. A missing scheme compares unequal and gives null.
            if (uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrEmpty()) value else null
        }.getOrNull()
    }

    fun parseLong(raw: Any?): Long? {
        val number = raw as? Number ?: return null
        return try {
            // Going through BigDecimal of the number's text makes longValueExact throw on
            // fractions or on values outside the Long range. So 3.0 gives 3, while 3.5 or 1e30
            // gives null.
            BigDecimal(number.toString()).longValueExact()
        } catch (_: Throwable) {
            null
        }
    }

    fun parseImageMap(raw: Any?): Map<String, String> {
        val obj = raw as? JSONObject ?: return emptyMap()
        val result = mutableMapOf<String, String>()
        // Entries whose normalized tag is empty or whose value is not an https URL are dropped. If
        // two keys normalize to the same tag, the later key in iteration order wins.
        obj.keys.toList().forEach { key ->
            val tag = LanguageTags.normalizeLanguageTag(key)
            val imageUrl = parseHttpsUrl(obj[key])
            if (imageUrl != null && tag.isNotEmpty()) {
                result[tag] = imageUrl
            }
        }
        return result.toMap()
    }

    fun JSONObject.readObjectList(key: String): List<JSONObject> {
        val array = this[key] as? JSONArray ?: return emptyList()
        // A missing or non-array key gives an empty list, and non-object elements are skipped.
        return array.filterIsInstance<JSONObject>()
    }

    fun parseScene(raw: String?, isAccioCn: Boolean): SceneResult {
        return runCatching {
            // A null input is parsed as JSON null and yields no objects. The return inside
            // runCatching leaves parseScene directly with an empty result when no default scene
            // exists.
            val scene = collectObjects(JSON.parse(raw ?: "null")).firstOrNull { it["scene"] == "default" }
                ?: return SceneResult.empty()
            val components = scene.readObjectList("component")
            // Only the first valid item for each accioKey is kept.
            val seenKeys = hashSetOf<String>()

            var homeAgentEntries = emptyList<HomeAgentEntry>()

            components.findComponentData(SceneResult.homeAgentComponentName(isAccioCn))
                ?.readObjectList("items")
                ?.forEach { item ->
                    val accioKey = item.getTrimmedString("accioKey")
                    val title = item.getTrimmedString("title")
                    val targetAccioKey = item.getTrimmedString("targetAccioKey")
                    // seenKeys.add is evaluated last, so only items with all three required fields
                    // claim a key.
                    if (accioKey != null && title != null && targetAccioKey != null && seenKeys.add(accioKey)) {
                        // A missing or non-array imageUrls gives no images, and individual entries
                        // that are not https URLs are dropped.
                        val rawImageUrls = (item["imageUrls"] as? JSONArray).orEmpty()
                        homeAgentEntries += HomeAgentEntry(
                            accioKey = accioKey,
                            title = title,
                            imageUrls = rawImageUrls.mapNotNull { parseHttpsUrl(it) },
                            targetAccioKey = targetAccioKey,
                        )
                    }
                }

            // If the config component is missing or fails validation, config stays null but the
            // home agent entries are still returned.
            val config = components.findComponentData(SceneResult.configComponentName(isAccioCn))?.let { parseSceneData(it) }

            SceneResult(config, homeAgentEntries)
        }.getOrElse { SceneResult.empty() }
    }

    // 解析场景，但不保留其中的配置部分。
    fun parseSceneOrDefault(raw: String?, isAccioCn: Boolean): SceneResult {
        // Only the scene property is cleared; everything else comes from parseScene unchanged.
        return parseScene(raw, isAccioCn).copy(scene = null)
    }

    fun collectObjects(raw: Any?): List<JSONObject> {
        return when (raw) {
            is JSONArray -> raw.filterIsInstance<JSONObject>()
            is JSONObject -> {
                // An object with a data key is treated as a wrapper and unwrapped recursively,
                // ignoring its other fields. For example, {"data":{"data":[...]}} yields the
                // objects in the inner array.
                if (raw.containsKey("data")) {
                    collectObjects(raw["data"])
                } else {
                    listOf(raw)
                }
            }
            else -> emptyList()
        }
    }

    fun parseSceneData(data: JSONObject): ChatConfig? {
        val blacklist = if (data.containsKey("blacklist")) {
            // A missing blacklist falls back to a default HomeTaskBlacklist, but a present
            // malformed one invalidates the whole config.
            parseBlacklist(data["blacklist"]) ?: return null
        } else {
            HomeTaskBlacklist()
        }
        // Fatigue and a panel with a non-blank title are required; without them the config is
        // null.
        val fatigue = parseFatigue(data["fatigue"] as? JSONObject ?: return null) ?: return null
        val panelData = data["panel"] as? JSONObject ?: return null
        val panelTitle = panelData.getTrimmedString("title") ?: return null
        val seenCardIds = hashSetOf<String>()
        val cards = data.readObjectList("cards").mapNotNull { cardData ->
            val cardId = cardData.getTrimmedString("cardId")
            val queryDisplay = cardData.getTrimmedString("queryDisplay")
            val query = cardData.getTrimmedString("query")
            val agentKey = cardData.getTrimmedString("agentKey")
            val agentName = cardData.getTrimmedString("agentName")
            val isFree = cardData["isFree"] as? Boolean
            // A card is skipped if any required string is blank, if isFree is not a Boolean, or if
            // its cardId repeats an earlier card. skillId and pricing default to empty strings.
            if (cardId == null || queryDisplay == null || query == null || agentKey == null || agentName == null || isFree == null || !seenCardIds.add(cardId)) return@mapNotNull null
            HomeTaskCard(
                cardId = cardId,
                queryDisplay = queryDisplay,
                query = query,
                skillId = cardData.getTrimmedString("skillId").orEmpty(),
                pricing = cardData.getTrimmedString("pricing").orEmpty(),
                isFree = isFree,
                imageUrls = parseImageMap(cardData["imageUrls"]),
                agentKey = agentKey,
                agentName = agentName,
            )
        }
        // A config needs at least one valid card.
        if (cards.isEmpty()) return null

        // A missing, non-finite or non-positive ratio falls back to 0.80, and the cap below limits
        // it to 1.0. So 1.5 becomes 1.0 and -2 becomes 0.80.
        val heightRatio = (panelData["heightRatio"] as? Number)?.toDouble()?.takeIf { it.isFinite() && it > 0.0 } ?: 0.80

        // dismissible defaults to true when it is absent or not a Boolean, and welcomeText and
        // subtitle default to empty strings.
        return ChatConfig(
            fatigue = fatigue,
            panel = HomeTaskPanel(
                heightRatio = heightRatio.coerceAtMost(1.0),
                welcomeText = panelData.getTrimmedString("welcomeText").orEmpty(),
                title = panelTitle,
                headerImageUrl = parseHttpsUrl(panelData["headerImageUrl"]),
                subtitle = panelData.getTrimmedString("subtitle").orEmpty(),
            ),
            cards = cards,
            blacklist = blacklist,
            isDismissible = panelData["dismissible"] as? Boolean ?: true,
        )
    }

    // 取出字符串并去除首尾空白，空串视为 null。
    fun JSONObject.getTrimmedString(key: String): String? =
        (this[key] as? String)?.trim()?.takeIf { it.isNotEmpty() }
}
