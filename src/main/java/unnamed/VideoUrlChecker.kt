package unnamed

/**
 * Finds video links in reply text: a link whose path ends in a video extension. The reply shows
 * such a link as a player row, so the text without it is rendered.
 */
object VideoUrlChecker {

    private val VIDEO_EXTENSIONS = setOf("mp4", "mov", "webm", "m3u8", "mkv", "avi", "m4v")

    // [label](url) links and bare http(s) urls
    private val MARKDOWN_LINK = Regex("""!?\[([^\]]*)]\((\S+?)(?:\s+"[^"]*")?\)""")
    private val BARE_URL = Regex("""https?://[^\s)\]>"']+""")

    fun isVideoUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val path = url.trim().substringBefore('#').substringBefore('?')
        val ext = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        return ext in VIDEO_EXTENSIONS
    }

    fun hasVideoUrl(content: String?): Boolean = extractLinkUrl(content) != null

    /** The first video url of [content], from a markdown link or a bare url; null when none. */
    fun extractLinkUrl(content: String?): String? {
        if (content.isNullOrBlank()) return null
        MARKDOWN_LINK.findAll(content).forEach { match ->
            val url = match.groupValues[2]
            if (isVideoUrl(url)) return url
        }
        return BARE_URL.findAll(content).map { it.value }.firstOrNull { isVideoUrl(it) }
    }

    /**
     * [content] without its video links; other links and text stay as they are. Text without a
     * video link is returned unchanged; otherwise the blanks left around the removed link go too.
     */
    fun cleanVideoUrl(content: String): String {
        val withoutLinks = MARKDOWN_LINK.replace(content) { match ->
            if (isVideoUrl(match.groupValues[2])) "" else match.value
        }
        val cleaned = BARE_URL.replace(withoutLinks) { match ->
            if (isVideoUrl(match.value)) "" else match.value
        }
        return if (cleaned == content) content else cleaned.trim()
    }
}
