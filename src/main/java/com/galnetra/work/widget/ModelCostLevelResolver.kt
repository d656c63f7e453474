/*
 * Maps a model's cost information to a cost level. It first uses the numeric usage level, then
 * keywords in the usage description, and otherwise keeps the description as custom text. It
 * returns null when there is neither a known level nor a non-blank description.
 */
package com.galnetra.work.widget

import java.util.Locale
import unnamed.ModelVO

object ModelCostLevelResolver {

    @JvmStatic
    fun resolve(model: ModelVO): ResolvedCost? {
        fromUsageLevel(model.usageLevel)?.let { return ResolvedCost(it) }

        val usageDesc = model.usageDesc.orEmpty().trim()
        if (usageDesc.isBlank()) {
            return null
        }

        fromText(usageDesc)?.let { return ResolvedCost(it) }
        return ResolvedCost(CostLevel.CUSTOM, customText = usageDesc)
    }

    /**
     * Checks run in order, and the first match wins. "very high" gives EXTREME because the extreme
     * check runs before high, and "very low" gives LOW because low is checked first. Locale.ROOT
     * keeps the lowercasing from depending on the device locale.
     */
    fun fromText(raw: String): CostLevel? {
        val lower = raw.lowercase(Locale.ROOT)
        return when {
            lower.contains("low") || raw.contains("低") -> CostLevel.LOW
            lower.contains("medium") || raw.contains("中") -> CostLevel.MEDIUM
            lower.contains("extreme")
                || lower.contains("very")
                || raw.contains("极")
                || raw.contains("超") -> CostLevel.EXTREME
            lower.contains("high") || raw.contains("高") -> CostLevel.HIGH
            else -> null
        }
    }

    /**
     * Only 0 to 3 map to a level. Any other value, or null, falls back to the description.
     */
    fun fromUsageLevel(usageLevel: Int?): CostLevel? = when (usageLevel) {
        0 -> CostLevel.LOW
        1 -> CostLevel.MEDIUM
        2 -> CostLevel.HIGH
        3 -> CostLevel.EXTREME
        else -> null
    }

    enum class CostLevel {
        LOW,
        MEDIUM,
        HIGH,
        EXTREME,
        CUSTOM
    }

    data class ResolvedCost(
        val level: CostLevel,
        val customText: String? = null
    )
}
