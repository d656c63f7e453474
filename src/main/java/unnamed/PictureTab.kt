package unnamed

/**
 * Immutable data class representing a picture tab.
 */
data class PictureTab(
    val name: String, // The tab name.
    val count: Int, // The number of pictures in this tab.
    val isSelected: Boolean = false
)
