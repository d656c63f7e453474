package unnamed

/** An image to open in the gallery: the one tapped (url or local path) among all [urls] of its message. */
data class ImagePreview(
    val imageUrlOrPath: String,
    val urls: List<String>,
)
