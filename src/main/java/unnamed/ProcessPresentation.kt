package unnamed

/** What one process row shows: tool icon, title, whether the title shimmers, and an optional end icon. */
data class ProcessPresentation(
    val icon: Int,
    val title: String,
    val shimmering: Boolean,
    val trailingIconRes: Int = 0,
)
