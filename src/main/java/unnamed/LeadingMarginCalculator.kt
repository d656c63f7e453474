/*
 * Computes text leading margins for list markers. Every method keeps the result at or above a
 * minimum of 4, plus the radius where one is used. Each method is a pure function of its
 * arguments.
 */
package unnamed

import kotlin.math.max

/**
 * Calculates leading margins.
 */
object LeadingMarginCalculator {
    const val MIN_LEADING_MARGIN = 4
    const val CHARACTER_WIDTH = 12

    /**
     * Calculate leading margin with radius.
     */
    fun resolveLeadingMarginWithRadius(
        totalLeadingMargin: Float,
        gapWidth: Float,
        radius: Float
    ): Float {
        // With totalLeadingMargin 20, gapWidth 8 and radius 3, the result is max(7, 12) = 12.
        val textLeadingMargin = max(MIN_LEADING_MARGIN + radius, totalLeadingMargin - gapWidth)
        return textLeadingMargin
    }

    fun resolveLeadingMarginWithMarker(
        totalLeadingMargin: Float,
        gapWidth: Float,
        markerWidth: Float
    ): Float {
        // The marker and the gap are subtracted from the total, with a floor of 4: (10, 8, 5)
        // gives 4.
        return max(4.0f, totalLeadingMargin - gapWidth - markerWidth)
    }

    /**
     * Calculate leading margin from the marker text, at a fixed width per character.
     */
    fun resolveLeadingMarginForText(baseLeadingMargin: Int, gapWidth: Int, markerText: String): Int {
        // Width grows linearly with character count: "1." is 24, so base 10 with gap 8 gives
        // max(10, 4+24+8) = 36.
        val markerWidth = markerText.length * CHARACTER_WIDTH
        val textLeadingMargin = max(
            baseLeadingMargin,
            MIN_LEADING_MARGIN + markerWidth + gapWidth
        )
        return textLeadingMargin
    }
}
