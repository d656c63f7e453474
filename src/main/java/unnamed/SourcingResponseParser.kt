/*
 * Turns a chat message's ext map into (slot id, SlotItem) pairs. collectContentSlots reads
 * contentSlot and then each contentSlots entry. parseContentSlot tries the reception and variant
 * parsers and otherwise builds a sourcing search result from payload.data or data.
 * parseSearchResult makes one SourcingChannelResult per results[] entry that has a channelId, or
 * treats the whole map as one legacy channel. parseChannelResult merges candidates with detail
 * entries by index and layers search parameters over inherited preferences. The object keeps no
 * state between calls.
 */
package unnamed

import com.galnetra.work.aichat.components.markdown.items.slot.SlotItem
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingChannelContent
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingChannelResult
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingScenario
import com.alibaba.fastjson.JSONObject
import java.util.Locale

/**
 * Parses content slots of a message's ext data into SlotItem objects. Supports both the legacy
 * single-channel sourcing payload and the multi-channel `results[]` payload.
 */
object SourcingResponseParser {
    /**
     * Used as the channel key when the payload has no results[] entries with a channelId.
     */
    private const val LEGACY_CHANNEL_ID = "__legacy_alibaba__"
    internal const val DEFAULT_CHANNEL_NAME = "Alibaba.com"

    /**
     * A receiver that is not iterable yields an empty list. Non-map elements become null entries
     * rather than being removed, which keeps indexes aligned for mergeDetails.
     */
    private fun Any?.toMapList(): List<Map<String, Any?>?> =
        (this as? Iterable<*>)?.map { it.asMap() } ?: emptyList()

    private fun Any?.asMap(): Map<String, Any?>? =
        when (this) {
            is Map<*, *> -> this as Map<String, Any?>
            is JSONObject -> this as Map<String, Any?>
            else -> null
        }

    /**
     * Precedence is the pagedSearch submap, then top-level raw keys, then inherited preferences.
     * merged is written last, so its values override keys copied from pagedSearch.
     */
    private fun mergeSearchParams(
        raw: Map<String, Any?>,
        channelId: String?,
        inheritedPreferences: SourcingPreferencesModel
    ): Map<String, Any?>? {
        val pagedSearch = raw["pagedSearch"].asMap()
        val merged = SourcingPreferencesModel.fromMap(pagedSearch)
            .withFallback(SourcingPreferencesModel.fromMap(raw))
            .withFallback(inheritedPreferences)
            .toMap()
        // Returns null only when there is no pagedSearch, no channelId and no resolved preference
        // at all.
        if (pagedSearch == null && channelId == null && merged.isEmpty()) return null

        return buildMap<String, Any?> {
            if (pagedSearch != null) {
                putAll(pagedSearch)
            }
            // channelId is filled in only when pagedSearch did not already supply a non-blank one.
            if (!channelId.isNullOrBlank() && this["channelId"]?.toString().isNullOrBlank()) {
                this["channelId"] = channelId
            }
            putAll(merged)
        }
    }

    /**
     * An explicit channelName, or else displayName, wins after trimming. Otherwise, for example,
     * "ALIBABA" gives "Alibaba.com", "xyz" gives "xyz" and null gives the default name.
     */
    private fun resolveChannelName(raw: Map<String, Any?>, channelId: String?): String {
        val explicitName = (raw["channelName"] ?: raw["displayName"])?.toString()?.trim()
        if (!explicitName.isNullOrEmpty()) return explicitName

        return when (channelId?.lowercase(Locale.ROOT)) {
            "1688", "1688.com" -> "1688.com"
            "alibaba", "alibaba.com" -> DEFAULT_CHANNEL_NAME
            else -> channelId ?: DEFAULT_CHANNEL_NAME
        }
    }

    /**
     * Numbers are truncated, so 12.7 gives 12. Strings must be whole integers, so "12.5" gives
     * null.
     */
    private fun toInteger(raw: Any?): Int? = when (raw) {
        is Number -> raw.toInt()
        is String -> raw.toIntOrNull()
        else -> null
    }

    /**
     * Merges the detail entries into the candidate entries by index. When details are present,
     * indexes without a non-empty detail entry are dropped.
     */
    private fun mergeDetails(
        candidates: List<Map<String, Any?>?>,
        details: List<Map<String, Any?>?>,
        detailsPresent: Boolean,
        channelId: String?
    ): List<Map<String, Any?>> {
        // For example, candidates [A, B, C] and details [dA, {}] with detailsPresent true keep
        // only index 0, because index 1 has an empty detail and index 2 has none.
        val size = maxOf(candidates.size, details.size)
        return buildList {
            for (index in 0 until size) {
                val candidate = candidates.getOrNull(index)
                val detail = details.getOrNull(index)
                if (detailsPresent && detail.isNullOrEmpty()) continue

                val merged = candidate?.toMutableMap() ?: mutableMapOf()
                // Only non-null values that are not empty strings override candidate fields, so a
                // blank detail never erases candidate data.
                detail?.forEach { (key, value) ->
                    if (value != null && (value !is String || value.isNotEmpty())) {
                        merged[key] = value
                    }
                }
                // Every kept entry records its channel as dataSource unless it already has a
                // non-blank one.
                if (!channelId.isNullOrBlank() && merged["dataSource"]?.toString().isNullOrBlank()) {
                    merged["dataSource"] = channelId
                }
                // Without details, an index whose candidate is null or empty is still skipped
                // here.
                if (merged.isNotEmpty()) {
                    add(merged)
                }
            }
        }
    }

    /**
     * The whole list is built first, so a top-level contentSlot takes precedence over the
     * contentSlots array.
     */
    fun firstContentSlot(ext: JSONObject?): Pair<String, SlotItem>? {
        return collectContentSlots(ext).firstOrNull()
    }

    fun collectContentSlots(ext: JSONObject?): List<Pair<String, SlotItem>> {
        if (ext == null) return emptyList()
        return buildList {
            // A contentSlots value that is not iterable is ignored. Unparseable entries are
            // skipped.
            parseContentSlot(ext["contentSlot"])?.let { add(it) }
            when (val arr = ext["contentSlots"]) {
                is Iterable<*> -> arr.forEach { item ->
                    val parsed = parseContentSlot(item)
                    if (parsed != null) add(parsed)
                }
            }
        }
    }

    private fun parseChannelResult(
        raw: Map<String, Any?>,
        scenario: SourcingScenario,
        channelId: String?,
        channelKey: String,
        inheritedPreferences: SourcingPreferencesModel = SourcingPreferencesModel()
    ): SourcingChannelResult {
        // The scenario chooses both key pairs: suppliers/suppliersInfo or products/productsInfo.
        val infoKey = if (scenario == SourcingScenario.SUPPLIER) "suppliersInfo" else "productsInfo"
        val candidates = raw[if (scenario == SourcingScenario.SUPPLIER) "suppliers" else "products"].toMapList()
        val details = raw[infoKey].toMapList()
        val mergedRaw = mergeDetails(candidates, details, details.isNotEmpty(), channelId)
        val rawCandidates = candidates.filterNotNull()
        val searchParams = mergeSearchParams(raw, channelId, inheritedPreferences)
        // For example, pageSize "20" gives 20. With no pageSize in raw or in the merged params,
        // the value is 30.
        val pageSize = toInteger(raw["pageSize"]) ?: toInteger(searchParams?.get("pageSize")) ?: 30
        val content = if (scenario == SourcingScenario.SUPPLIER) {
            // Supplier cards need a non-blank company name. Product cards need a title or at least
            // one image.
            SourcingChannelContent.SuppliersContent(parseSuppliers(mergedRaw).filter { it.companyName.isNotBlank() }, rawCandidates as List<Map<String, Any>>)
        } else {
            SourcingChannelContent.ProductsContent(parseProducts(mergedRaw).filter { it.title.isNotBlank() || it.imageUrls.isNotEmpty() }, rawCandidates as List<Map<String, Any>>)
        }
        val cardCount = when (content) {
            is SourcingChannelContent.ProductsContent -> content.cardItems.size
            is SourcingChannelContent.SuppliersContent -> content.cardItems.size
        }
        // Without totalCount or total, the larger of the raw candidate count and the kept card
        // count is used.
        val totalCount = toInteger(raw["totalCount"]) ?: toInteger(raw["total"]) ?: maxOf(rawCandidates.size, cardCount)

        return SourcingChannelResult(
            channelKeyAlias = channelKey,
            channelIdAlias = channelId,
            displayNameAlias = resolveChannelName(raw, channelId),
            totalCount = totalCount,
            pageSize = pageSize,
            pagedSearch = searchParams,
            tppTrace = raw["tppTrace"]?.toString(),
            content = content
        )
    }

    /**
     * The slot key comes from id, else slotId, trimmed. A blank key rejects the slot. The parsers
     * are tried in order and the first non-null result wins.
     */
    private fun parseContentSlot(raw: Any?): Pair<String, SlotItem>? {
        val map = raw.asMap() ?: return null
        val id = map["id"] ?: map["slotId"] ?: return null
        val key = id.toString().trim()
        if (key.isEmpty()) return null
        ManageReceptionItem.parse(map)?.let { return key to it }
        SlotItemVariant.fromMap(map)?.let { return key to it }
        val resultMap = map.extractSlotData() ?: return null
        return key to parseSearchResult(resultMap)
    }

    fun parseSearchResult(data: Map<String, Any?>): MultiChannelSourcingSlotItem {
        val scenario = SourcingScenario.fromWireValue(data.resolveScenario())
        val query = data["query"]?.toString().orEmpty()
        val inheritedPreferences = SourcingPreferencesModel.fromMap(data["pagedSearch"].asMap())
            .withFallback(SourcingPreferencesModel.fromMap(data))

        val resultMaps = ((data["results"] as? Iterable<*>) ?: emptyList<Any?>())
            .mapNotNull { it.asMap() }

        // Only results[] entries with a non-blank channelId count as channels.
        val channelMaps = resultMaps.filter { !it["channelId"]?.toString().isNullOrBlank() }

        val channels = if (channelMaps.isNotEmpty()) {
            channelMaps.map { map ->
                val channelId = map["channelId"]?.toString()?.trim()
                parseChannelResult(map, scenario, channelId, channelId ?: "", inheritedPreferences)
            }
        } else {
            // The legacy path passes a null channelId and default inherited preferences.
            // mergeSearchParams still reads pagedSearch from data itself.
            listOf(parseChannelResult(data, scenario, null, LEGACY_CHANNEL_ID))
        }

        // Channels whose hasItems is false are dropped, so the item can hold zero channels.
        return MultiChannelSourcingSlotItem(scenario, query, channels.filter { it.hasItems })
    }

    fun parseProducts(raw: Any?): List<ProductCardData> =
        (raw as? Iterable<*>)?.mapNotNull { item ->
            item.asMap()?.let { JSONObject(it).parseProduct() }
        } ?: emptyList()

    /**
     * The index counts every element, including skipped non-map ones, so fallback ids can have
     * gaps such as supplier_0, supplier_2.
     */
    fun parseSuppliers(raw: Any?): List<SupplierCard> =
        (raw as? Iterable<*>)?.mapIndexedNotNull { index, item ->
            item.asMap()?.let { JSONObject(it).fromJson("supplier_$index") }
        } ?: emptyList()

    private fun Map<String, Any?>.extractSlotData(): Map<String, Any?>? {
        val payload = this["payload"].asMap()
        // payload.data is preferred over top-level data.
        return payload?.get("data").asMap() ?: this["data"].asMap()
    }

    /**
     * pagedSearch.scenario takes precedence over searchParams.intent_type. Null is returned when
     * neither is present.
     */
    private fun Map<String, Any?>.resolveScenario(): String? {
        val pagedSearch = this["pagedSearch"].asMap()
        pagedSearch?.get("scenario")?.let { return it.toString() }
        val searchParams = this["searchParams"].asMap()
        searchParams?.get("intent_type")?.let { return it.toString() }
        return null
    }
}
