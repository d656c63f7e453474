package unnamed

/** Pixel sizes of the chat's thought-process (chain of thought) panels, from dp at the device density. */
object Dimens2 {
    private fun px(dp: Int): Int = AppUtils.dpToPx(dp).toInt()

    fun horizontalPadding(): Int = px(12)

    fun verticalPadding(): Int = px(8)

    fun detailVerticalInset(): Int = px(8)

    fun cotDetailTopInset(): Int = px(8)

    fun cotDetailBottomInset(): Int = px(12)

    /** Height cap of a detail panel; taller content scrolls inside it. */
    fun maxHeight(): Int = px(240)

    fun fadingEdgeLength(): Int = px(24)

    fun fadeHeight(): Float = AppUtils.dpToPx(24)

    fun baseMargin(): Int = px(16)

    fun basePadding(): Int = px(16)

    fun indent(): Int = px(20)

    fun nestedIndent(): Int = px(20)

    fun titleHeight(): Int = px(28)
}
