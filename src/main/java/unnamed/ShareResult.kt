package unnamed

/** A created share: its id and the link to open it. */
data class ShareResult(
    val shareId: String,
    val shareUrl: String,
)
