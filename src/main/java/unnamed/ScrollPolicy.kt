package unnamed

/**
 * The scroll metrics a widget page reports (content and viewport sizes and scroll offsets, in CSS
 * px): whether the page scrolls sideways, and whether it can still scroll up or down.
 */
data class ScrollPolicy(
    val contentWidth: Float,
    val contentHeight: Float,
    val viewportWidth: Float,
    val viewportHeight: Float,
    val scrollX: Float,
    val scrollY: Float,
) {
    /** The page is wider than its viewport, so a sideways gesture belongs to it. */
    val preferHorizontal: Boolean
        get() = contentWidth > viewportWidth

    /** direction -1 asks whether the page can scroll up, any other value whether it can scroll down. */
    fun canScroll(direction: Int): Boolean =
        if (direction < 0) scrollY > 0f else scrollY + viewportHeight < contentHeight

    companion object {
        /** No metrics reported yet: nothing scrolls. */
        fun default(): ScrollPolicy = ScrollPolicy(0f, 0f, 0f, 0f, 0f, 0f)
    }
}
