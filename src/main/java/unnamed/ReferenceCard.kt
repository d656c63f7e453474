package unnamed

/**
 * A card the user's question refers to (ChatItemBuilder builds it from the message's refCards,
 * ReferenceCardsView shows it: optional cover image, title, optional link).
 */
data class ReferenceCard(
    val id: String,
    val type: String,
    val title: String,
    val image: String? = null,
    val link: String? = null,
)
