/*
 * Removes embedding tags, inline event handlers, script elements, and href, src or action
 * attributes with javascript: or data: values from HTML using regexes. sanitize runs every pass in
 * a fixed order and repeats until a round leaves the text unchanged, so a removal that joins
 * fragments into a new match is caught on the next round.
 */
package unnamed

object HtmlSanitizer {
    val BLOCK_TAGS_PATTERN = Regex("<(iframe|object|embed|meta|link|base|form)[\\s>][\\s\\S]*?</\\1>", RegexOption.IGNORE_CASE)
    val VOID_TAGS_PATTERN = Regex("<(iframe|object|embed|meta|link|base)\\b[^>]*/?>", RegexOption.IGNORE_CASE)
    val EVENT_HANDLER_PATTERN = Regex("\\s+on[a-z]+\\s*=\\s*(?:\"[^\"]*\"|'[^']*'|[^\\s>\"']*)", RegexOption.IGNORE_CASE)
    val SCRIPT_BLOCK_PATTERN = Regex("<script[\\s\\S]*?</script>", RegexOption.IGNORE_CASE)
    val UNCLOSED_SCRIPT_PATTERN = Regex("<script[\\s\\S]*$", RegexOption.IGNORE_CASE)
    val URL_ATTRIBUTE_PATTERN = Regex("\\s+(href|src|action)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>\"']*))", RegexOption.IGNORE_CASE)

    val DANGEROUS_SCHEME_PATTERN = Regex("^\\s*(javascript|data)\\s*:", RegexOption.IGNORE_CASE)

    fun replaceUnsafeUrl(m: MatchResult): CharSequence {
        // Only one of the double-quoted, single-quoted or bare value groups matched; the others
        // are empty strings.
        val raw = m.groupValues[2].ifEmpty { m.groupValues[3].ifEmpty { m.groupValues[4] } }
        val value = raw.trim()
        return if (DANGEROUS_SCHEME_PATTERN.containsMatchIn(value)) "" else m.value
    }

    fun stripDangerousTags(html: String): String {
        return html
            .replace(BLOCK_TAGS_PATTERN, "")
            .replace(VOID_TAGS_PATTERN, "")
    }

    tailrec fun sanitize(html: String): String {
        var result = html
        result = result.replace(BLOCK_TAGS_PATTERN, "")
        result = result.replace(VOID_TAGS_PATTERN, "")
        result = result.replace(EVENT_HANDLER_PATTERN, "")
        result = result.replace(SCRIPT_BLOCK_PATTERN, "")
        // This runs after the closed-block pass, so only a script with no closing tag loses all
        // text to the end.
        result = result.replace(UNCLOSED_SCRIPT_PATTERN, "")
        result = result.replace(URL_ATTRIBUTE_PATTERN, ::replaceUnsafeUrl)
        return if (result == html) result else sanitize(result)
    }
}
