package unnamed

/**
 * Finds video links in reply text: a link whose path ends in a video extension. The reply shows
 * such a link as a player row below its text.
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
     * [content] with its video links made plain links: a video in image form (`![label](x.mp4)`)
     * would be loaded as a picture. The link stays in the text, where the reply's player row is
     * taken from ([extractLinkUrl]); text without such a link is returned unchanged.
     */
    fun cleanVideoUrl(content: String): String = MARKDOWN_LINK.replace(content) { match ->
        if (match.value.startsWith("!") && isVideoUrl(match.groupValues[2])) match.value.substring(1) else match.value
    }
}
