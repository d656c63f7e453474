package unnamed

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
}
