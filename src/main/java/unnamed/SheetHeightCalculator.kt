package unnamed

import kotlin.jvm.JvmStatic
import kotlin.math.min

object SheetHeightCalculator {

    const val maxHeightRatio = 0.7f

    /**
     * Returns header + content + bottom padding + navigation bar height,
     * capped at [maxHeightRatio] of the screen height.
     */
    @JvmStatic
    fun calculateSheetHeight(
        screenHeight: Int,
        recyclerContentHeight: Int,
        headerHeight: Int,
        bottomPadding: Int,
        navigationBarHeight: Int
    ): Int {
        val desiredHeight = headerHeight + recyclerContentHeight + bottomPadding + navigationBarHeight
        // Rounds down: a 1000 px screen caps the sheet at 700 px.
        val maxHeight = (screenHeight * maxHeightRatio).toInt()
        // No lower bound is applied; a negative input passes straight through.
        return min(desiredHeight, maxHeight)
    }
}
