package com.galnetra.work.aichat.components.markdown.items.widget

/**
 * Tracks the last rendered widget height and decides whether a new reported
 * height should replace it. Once a height arrives with the frozen flag set,
 * later unfrozen updates are ignored. Heights can be persisted per widget id
 * in a map shared by all instances.
 */
class WidgetHeightCache {
    var frozen = false
    var lastHeight = 0

    fun reset() {
        frozen = false
        lastHeight = 0
    }

    /**
     * Updates the cached height and returns the value to apply, or null when no
     * update is needed (already frozen, or height unchanged).
     */
    fun updateHeight(rawHeight: Int, frozenFlag: Boolean, persist: Boolean, widgetId: String): Int? {
        // Zero or negative heights are ignored and leave the state unchanged.
        if (rawHeight <= 0) return null
        // Example: 398 becomes 400, and 5000 is capped at 4000.
        val next = (rawHeight + EXTRA_PADDING_PX).coerceAtMost(MAX_HEIGHT_PX)

        // A frozen report applies even after an earlier freeze. It persists the height even when
        // the height is unchanged.
        if (frozenFlag) {
            frozen = true
            if (persist) heightsByWidgetId[widgetId] = next
            return if (next == lastHeight) null else next.also { lastHeight = it }
        }
        // Once frozen, only frozen reports change the height until reset().
        if (frozen) return null
        if (next == lastHeight) return null
        if (persist) heightsByWidgetId[widgetId] = next
        lastHeight = next
        return next
    }

    companion object {
        /** Maximum content height in CSS pixels. */
        private const val MAX_CSS_HEIGHT_BASE = 400
        private const val EXTRA_PADDING_PX = 2

        const val MAX_HEIGHT_PX = 4000

        /** Last persisted height per widget id, shared across instances. */
        private val heightsByWidgetId = HashMap<String, Int>()

        /**
         * Returns 0 when no height was persisted for the id. reset() does not clear the map.
         */
        fun getHeight(widgetId: String): Int = heightsByWidgetId[widgetId] ?: 0

        /**
         * Negative inputs count as 0. Example: 300 CSS px at density 2.5 gives 750, plus padding
         * 20 gives 770. The result is clamped to 1..(400 × density), which is 1..1000 here.
         */
        fun calcHeightPx(contentCssPx: Int, density: Float, verticalPaddingPx: Int = 0): Int =
            (
                (
                    contentCssPx.coerceAtLeast(
                        0,
                    ) * density
                ).toInt() + verticalPaddingPx.coerceAtLeast(0)
            ).coerceIn(
                minimumValue = 1,
                maximumValue = (MAX_CSS_HEIGHT_BASE * density).toInt(),
            )
    }
}
