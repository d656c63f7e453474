/*
 * Pairs a required title with an optional description that defaults to null.
 */
package unnamed

data class InfoItem(
    val title: String,
    val description: String? = null
)
