package unnamed

/** An agent's moving avatar: the file it plays and the header image shown with it (null when absent). */
data class AvatarMedia(
    val fileUrl: String,
    val headerFileUrl: String?,
)
