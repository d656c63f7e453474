package unnamed

/** Pixel sizes of the chat's thought-process (chain of thought) panels, from dp at the device density. */
object Dimens {

    /**
     * Compile-time constant inlined at use sites; callers need recompiling when it changes.
     */
    const val defaultSize: Int = 160

    /** Height of one process title row, and the size of its tool icon and the gap after it. */
    val rowHeight: Int get() = 20.dpToPx.toInt()
    val iconSize: Int get() = 16.dpToPx.toInt()
    val iconGap: Int get() = 4.dpToPx.toInt()

    /** Inset of a process card's content, the same 16dp as the process members' base margin. */
    val contentInset: Int get() = 16.dpToPx.toInt()

    /** Gap between the icon and the title of a bordered tool card (ask-user, sub-agent). */
    fun iconTitleSpacing(): Int = 8.dpToPx.toInt()

    /** Side inset of a bordered tool card in the chat list. */
    fun horizontalMargin(): Int = 16.dpToPx.toInt()

    /** Side inset of a process row in the chat list, the same 8dp as work_aichat_cot_horizontal_margin. */
    fun horizontalInset(): Int = 8.dpToPx.toInt()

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
