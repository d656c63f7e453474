package com.galnetra.work.sdk.agentinstall

import androidx.annotation.Keep
import org.json.JSONObject
import unnamed.ScheduleSorter

/**
 * A catalog of conversation options. Each option is reachable through one or
 * more source patterns (see [SourceMatcher]); the catalog may ask for schedule
 * ordering through [sortMode].
 */
@Keep
data class AccioWorkConversationOptionsCatalog(
    val label: String,
    val regionPending: Boolean,
    val options: List<AccioWorkConversationOption>,
    val configRevision: String?,
    /** The catalog's `sort.mode`; `"schedule"` turns on schedule ordering. */
    val sortMode: String? = null,
) {
    /** The first option that is both available and flagged as default. */
    fun getDefaultOption(): AccioWorkConversationOption? =
        options.firstOrNull { it.isAvailable && it.isDefault }

    /** True when [sortMode] is `schedule`. */
    val isScheduleSorted: Boolean get() = sortMode == "schedule"

    /** Available options in picker order, as arranged by [ScheduleSorter]
     *  from [isScheduleSorted], [nowMs] and [preferredOptionId]. */
    fun orderedAvailableOptions(nowMs: Long, preferredOptionId: String? = null): List<AccioWorkConversationOption> =
        ScheduleSorter.sortBySchedule(
            options.filter { it.isAvailable },
            isScheduleSorted,
            nowMs,
            preferredOptionId,
        )

    /**
     * Without schedule sorting, the default option. Otherwise the first
     * ordered option that has a schedule, else the first ordered default,
     * else the first ordered option.
     */
    fun automaticOption(nowMs: Long): AccioWorkConversationOption? {
        // Without schedule sorting, nowMs and option order play no part in the result.
        if (!isScheduleSorted) return getDefaultOption()
        val ordered = orderedAvailableOptions(nowMs)
        // Only available options are ordered, so an unavailable option is never chosen here.
        return ordered.firstOrNull { it.schedule != null }
            ?: ordered.firstOrNull { it.isDefault }
            ?: ordered.firstOrNull()
    }

    /**
     * Options in display order for the picker: [orderedAvailableOptions]
     * rearranged by [ScheduleSorter] around [srcOptionId] and
     * [selectedOptionId].
     */
    fun displayOptions(nowMs: Long, srcOptionId: String?, selectedOptionId: String?): List<AccioWorkConversationOption> =
        ScheduleSorter.sortWithPreferred(
            orderedAvailableOptions(nowMs, srcOptionId),
            srcOptionId,
            selectedOptionId,
        )

    /**
     * Resolves a source to the available option with the best-scoring source
     * pattern. When several options tie on the best score, no option is
     * chosen and all tied ids are returned, the first-found best option's id
     * first.
     */
    fun resolve(source: String): Resolution {
        // Example: option A with "*bar" scores (0, 3) and option B with "x.bar" scores (1, 5) for
        // "x.bar", so B wins. If both A and B use "*bar", the result has no option and the tied
        // ids are [A, B].
        var bestScore: SourceMatcher.Score? = null
        var bestOption: AccioWorkConversationOption? = null
        val tiedIds = ArrayList<String>()
        for (option in options) {
            // Unavailable options can neither be resolved nor take part in a tie.
            if (!option.isAvailable) continue
            for (pattern in option.sources) {
                val score = SourceMatcher.match(pattern, source) ?: continue
                when {
                    SourceMatcher.isBetter(score, bestScore) -> {
                        bestScore = score
                        bestOption = option
                        // A strictly better score makes all earlier ties irrelevant, so they are
                        // dropped.
                        tiedIds.clear()
                    }
                    bestScore != null && score.rank == bestScore.rank && score.length == bestScore.length -> {
                        // Same score as the current best from another option; list each option once.
                        if (bestOption?.id != option.id && option.id !in tiedIds) {
                            tiedIds.add(option.id)
                        }
                    }
                }
            }
        }

        val tied = tiedIds.isNotEmpty()
        if (tied) {
            // The winner is never added to the list while scanning, so it goes first here and the
            // list then holds every tied option.
            val bestId = bestOption?.id
            if (bestId != null && bestId !in tiedIds) {
                tiedIds.add(0, bestId)
            }
        }
        // On a tie the choice is left to the caller: no option, only the ids.
        return Resolution(if (tied) null else bestOption, tiedIds)
    }

    /**
     * The option [resolve] picks for [source], or null when nothing matches
     * or the best match is tied.
     */
    fun option(source: String): AccioWorkConversationOption? =
        resolve(source).option

    /** Outcome of [resolve]. */
    data class Resolution(
        val option: AccioWorkConversationOption?,
        val tiedOptionIds: List<String>,
    ) {
        /** True when several options tied for the best match. */
        val hasTiedOptions: Boolean get() = tiedOptionIds.isNotEmpty()
    }

    companion object {
        /** Parses one catalog object. Returns null when `label` is missing,
         *  `options` is missing or empty, or any option fails to parse. */
        fun parse(json: JSONObject?): AccioWorkConversationOptionsCatalog? {
            if (json == null) return null
            // A missing label would read as an empty string, so its presence is checked directly.
            // An empty string label is still accepted.
            if (!json.has("label") || json.isNull("label")) return null
            val optionsArray = json.optJSONArray("options") ?: return null
            val options = ArrayList<AccioWorkConversationOption>(optionsArray.length())
            for (i in 0 until optionsArray.length()) {
                // A single non-object entry or unparseable option rejects the whole catalog rather
                // than leaving a partial list.
                val item = optionsArray.optJSONObject(i) ?: return null
                val parsed = AccioWorkConversationOption.parse(item) ?: return null
                options += parsed
            }
            if (options.size != optionsArray.length()) return null
            // An empty options array yields no catalog.
            if (options.isEmpty()) return null

            // When parseBoolean gives null, regionPending is false.
            val regionPending = AccioWorkConversationOption.parseBoolean(json.opt("regionPending")) ?: false
            // A missing or empty configRevision is stored as null.
            val configRevision = json.optString("configRevision").takeIf { it.isNotEmpty() }
            // An absent or non-string mode leaves sortMode null, which means no schedule ordering.
            val sortMode = json.optJSONObject("sort")?.opt("mode") as? String

            return AccioWorkConversationOptionsCatalog(
                label = json.optString("label"),
                regionPending = regionPending,
                options = options,
                configRevision = configRevision,
                sortMode = sortMode,
            )
        }

        /** Parses a map of catalogs keyed by id, given either as a JSON
         *  object or as a JSON string. Empty keys and catalogs failing
         *  [parse] are skipped; input that is neither yields an empty map. */
        fun parseMap(raw: Any?): Map<String, AccioWorkConversationOptionsCatalog> {
            // A malformed JSON string yields an empty map instead of throwing.
            val map = when (raw) {
                is JSONObject -> raw
                is String -> runCatching { JSONObject(raw) }.getOrNull()
                else -> null
            } ?: return emptyMap()
            // Insertion order follows the JSONObject's key iteration.
            val out = LinkedHashMap<String, AccioWorkConversationOptionsCatalog>()
            val keys = map.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (key.isNullOrEmpty()) continue
                // A bad entry is skipped without dropping the other catalogs.
                val catalog = parse(map.optJSONObject(key)) ?: continue
                out[key] = catalog
            }
            return out
        }
    }
}
