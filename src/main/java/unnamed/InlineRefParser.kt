package unnamed

import com.galnetra.work.aichat.components.query.UserInlineReferenceType

object InlineRefParser {
    // mention markup: @[label](target), the target being plugin:..., file:... or anything else
    private val mentionPattern = Regex("""@\[([^\]]+)]\(([^)]+)\)""")

    // persisted <content_ref ...> / <session_ref ...> tags; the body runs non-greedy up to the
    // first closing tag of the same kind
    private val referencePattern = Regex("""<(content_ref|session_ref)\b[^>]*>([\s\S]*?)</\1\s*>""")

    @JvmStatic
    fun parse(text: String): FormattedUserText {
        if (text.isEmpty()) {
            return FormattedUserText("", emptyList())
        }

        // References are stripped before the mention scan, so mention markup inside a tag body
        // never becomes a fragment and reaches the result only through contentParts.
        val (textWithoutReferences, contentParts) = extractReferences(text)
        val fragments = arrayListOf<Fragment>()
        var cursor = 0
        mentionPattern.findAll(textWithoutReferences).forEach { match ->
            if (match.range.first > cursor) {
                fragments += Fragment(textWithoutReferences.substring(cursor, match.range.first), isPlugin = false)
            }

            val label = match.groupValues[1]
            val target = match.groupValues[2].trim()
            when {
                target.startsWith("plugin:") -> fragments += Fragment(label, isPlugin = true)
                // A file mention is dropped outright and leaves no text behind.
                target.startsWith("file:") -> Unit
                else -> fragments += Fragment(match.value, isPlugin = false)
            }
            // The next plain slice starts just past this match. For a match covering 4..10, the
            // cursor becomes 11.
            cursor = match.range.last + 1
        }
        if (cursor < textWithoutReferences.length) {
            fragments += Fragment(textWithoutReferences.substring(cursor), isPlugin = false)
        }

        val plainText = StringBuilder()
        val pluginRanges = mutableListOf<PluginRange>()
        // This starts false, so one leading space is kept. normalize trims it away again.
        var pendingSpace = false

        fun appendCharacter(character: Char, isPlugin: Boolean) {
            val startOffset = plainText.length
            plainText.append(character)
            if (isPlugin) {
                addRange(pluginRanges, startOffset, startOffset + 1)
            }
        }

        // collapse runs of spaces/tabs into one space and turn '\r' into '\n'
        var previousCharacter = ' '
        fragments.forEach { fragment ->
            fragment.text.forEach { character ->
                when (character) {
                    '\t', ' ' -> {
                        if (!pendingSpace) {
                            appendCharacter(' ', fragment.isPlugin)
                            pendingSpace = true
                        }
                    }
                    '\r' -> {
                        appendCharacter('\n', fragment.isPlugin)
                        // Blanks that directly follow a line break are dropped. A '\n' right
                        // after this '\r' is skipped, so "\r\n" yields one '\n' character.
                        pendingSpace = true
                    }
                    else -> {
                        if (character != '\n' || previousCharacter != '\r') {
                            appendCharacter(character, fragment.isPlugin)
                        }
                        // After '\n' the next run of blanks is dropped. Any other character lets
                        // the next blank through.
                        pendingSpace = character == '\n'
                    }
                }
                previousCharacter = character
            }
        }

        return normalize(plainText.toString(), pluginRanges, contentParts)
    }

    @JvmStatic
    fun toPlainText(text: String): String {
        return parse(text).displayText
    }

    private fun normalize(
        preservedText: String,
        pluginRanges: List<PluginRange>,
        contentParts: List<ContentPart>,
    ): FormattedUserText {
        val trimmed = preservedText.trim()
        // trim() also cuts trailing whitespace, which the clamp below handles. For "  hi",
        // trimOffset is 2 and a range 2..4 becomes 0..2.
        val trimOffset = preservedText.length - preservedText.trimStart().length

        val adjustedRanges = pluginRanges.mapNotNull { range ->
            val adjusted = PluginRange(
                start = (range.start - trimOffset).coerceIn(0, trimmed.length),
                end = (range.end - trimOffset).coerceIn(0, trimmed.length),
            )
            // A range that lay only in cut whitespace ends up empty after clamping and is dropped.
            adjusted.takeIf { it.end > it.start }
        }
        return FormattedUserText(trimmed, adjustedRanges, contentParts)
    }

    // strips the reference tags from the text and collects their decoded bodies
    private fun extractReferences(text: String): Pair<String, List<ContentPart>> {
        // fast path: no reference tag in the text, so skip the regex scan
        if (!text.contains("<content_ref") && !text.contains("<session_ref")) {
            return text to emptyList()
        }
        val parts = ArrayList<ContentPart>()
        // Each removed tag leaves no text. The blank runs around it are collapsed later in parse.
        val stripped = referencePattern.replace(text) { match ->
            // entity-decode, then trim the tag body
            val decodedBody = unescapeEntities(match.groupValues[2]).trim()
            // a blank body leaves the tag text in place
            if (decodedBody.isBlank()) {
                return@replace match.value
            }
            val type = if (match.groupValues[1] == "content_ref") {
                UserInlineReferenceType.CONTENT
            } else {
                UserInlineReferenceType.SESSION
            }
            parts += ContentPart(type, decodedBody)
            ""
        }
        return stripped to parts
    }

    // decodes the XML entities of a tag body; &amp; goes last so it creates no new entities
    private fun unescapeEntities(value: String): String {
        var escapedValue = value
        escapedValue = escapedValue.replace("&quot;", "\"")
        escapedValue = escapedValue.replace("&apos;", "'")
        escapedValue = escapedValue.replace("&lt;", "<")
        escapedValue = escapedValue.replace("&gt;", ">")
        escapedValue = escapedValue.replace("&amp;", "&")
        return escapedValue
    }

    // extends the last range when the new one directly follows it
    private fun addRange(ranges: MutableList<PluginRange>, start: Int, end: Int) {
        val last = ranges.lastOrNull()
        if (last != null && last.end == start) {
            // Adjacent characters merge into one range, so ranges 0..3 and 3..4 become 0..4.
            ranges[ranges.lastIndex] = last.copy(end = end)
            return
        }
        ranges += PluginRange(start, end)
    }

    private data class Fragment(val text: String, val isPlugin: Boolean)
}
