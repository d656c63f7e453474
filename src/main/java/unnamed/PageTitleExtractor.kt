/*
 * Picks a display name for page code: a caller-given name wins unless it is a bare identifier,
 * then the HTML title, then the fallback.
 */
package unnamed

object PageTitleExtractor {
    private val titlePattern = Regex("<title[^>]*>\\s*([^<]+?)\\s*</title>", RegexOption.IGNORE_CASE)
    private val identifierPattern = Regex("^[A-Za-z0-9_-]+$")

    fun extractTitle(code: String): String? {
        val match = titlePattern.find(code)
        val title = match?.groupValues?.getOrNull(1)?.trim().orEmpty()
        if (title.isEmpty()) return null
        // Titles over 80 characters are cut to 80 and trimmed again, so the result may be shorter.
        return if (title.length > 80) title.take(80).trim() else title
    }

    fun isIdentifier(value: String): Boolean = identifierPattern.matches(value)

    fun resolveName(raw: String?, code: String, fallback: String): String {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isNotEmpty() && !isIdentifier(trimmed)) return trimmed
        return extractTitle(code) ?: fallback
    }
}
