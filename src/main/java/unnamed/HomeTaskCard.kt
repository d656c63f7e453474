/*
 * Holds one home task card's display and query data. getLocalizedImageUrl tries each fallback
 * language from LanguageFallbacks in order and returns the first image URL found, or null.
 */
package unnamed

data class HomeTaskCard(
    val cardId: String,
    val queryDisplay: String,
    val query: String,
    val skillId: String,
    val pricing: String,
    val isFree: Boolean,
    val imageUrls: Map<String, String>,
    val agentKey: String,
    val agentName: String,
) {
    fun getLocalizedImageUrl(language: String): String? {
        return LanguageFallbacks.resolveFallbacks(language).firstNotNullOfOrNull { imageUrls[it] }
    }
}
