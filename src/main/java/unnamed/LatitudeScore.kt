package unnamed

/** One rated aspect of a store (for example delivery) with its average score as sent. */
data class LatitudeScore(
    val latitudeName: String?,
    val latitudeAverageScore: String?,
)
