/*
 * Cleans up Markdown text through a chain of string passes that sanitize runs in a fixed order.
 * The passes join bare ordered-list numbers to their text, collapse long stacked bullet runs,
 * percent-encode parentheses and spaces in link targets, and wrap bare URLs in angle brackets.
 * Passes that must leave code or existing links alone first swap those regions for NUL-delimited
 * index markers. The markers are held in a list local to each call and swapped back before the
 * pass returns, so no state survives between calls. With isStreaming set, a last pass appends
 * closers for an unterminated fence or odd inline markers.
 */
package unnamed

import kotlin.jvm.internal.Ref

object MarkdownSanitizer {

    private const val PLACEHOLDER = "PH"
    private const val CODE_BLOCK_PLACEHOLDER = "CB"
    /**
     * Lines with this many stacked markers or fewer are left alone; nine or more are collapsed.
     */
    private const val MAX_BULLET_RUN = 8
    
    /**
     * Matches one trailing character; trimUrlTrailing applies it repeatedly to peel punctuation
     * off a URL.
     */
    private val TRAILING_PUNCT = Regex("[.,;:!?*_~]$")
    private val LONE_BACKTICK = "(?<!`)`(?!`)".toRegex()
    private val DOUBLE_ASTERISK = "\\*\\*".toRegex()
    private val SINGLE_ASTERISK = "(?<!\\*)\\*(?!\\*)".toRegex()
    private val DOUBLE_TILDE = "~~".toRegex()
    private val LEADING_WHITESPACE = "^[ \\t]*".toRegex()
    private val FENCE_START = "^\\s*(```|~~~)".toRegex()
    private val ORDERED_MARKER = "^\\s*(\\d+)\\.\\s*$".toRegex()
    private val CODE_SPANS = "```[\\s\\S]*?```|~~~[\\s\\S]*?~~~|`[^`\\n]+`".toRegex()
    private val CODE_PLACEHOLDER = "\\u0000CP(\\d+)\\u0000".toRegex()
    private val CODE_BLOCK_PLACEHOLDER_REGEX = "\\u0000CB(\\d+)\\u0000".toRegex()
    /**
     * The label may hold one level of nested brackets, as in [a [b] c]; a leading ! also takes
     * image links.
     */
    private val LINK_OPEN = "(!?\\[(?:[^\\[\\]]|\\[[^\\]]*\\])*\\])\\(".toRegex()
    private val LINK_WITH_TARGET = "(!?\\[(?:[^\\[\\]]|\\[[^\\]]*\\])*\\])\\(([^)]*)\\)".toRegex()
    private val FENCED_BLOCKS = "```[\\s\\S]*?```|~~~[\\s\\S]*?~~~".toRegex()
    private val INLINE_CODE = "`[^`\\n]+`".toRegex()
    /**
     * The target stops at the first ')', so a target with parentheses is only stashed whole once
     * escapeLinkParens has encoded them.
     */
    private val INLINE_LINK = "!?\\[(?:[^\\[\\]]|\\[[^\\]]*\\])*\\]\\([^)]*\\)".toRegex()
    /**
     * Quoted values of these HTML attributes, in any letter case, are stashed so their URLs are
     * not wrapped in angle brackets.
     */
    private val ATTR_DOUBLE = "(?:src|href|poster|action)\\s*=\\s*\"[^\"]*\"".toRegex(RegexOption.IGNORE_CASE)
    private val ATTR_SINGLE = "(?:src|href|poster|action)\\s*=\\s*'[^']*'".toRegex(RegexOption.IGNORE_CASE)
    private val ANGLE_AUTOLINK = "<(https?://[^>\\s]+)>".toRegex()
    /**
     * A URL ends at whitespace, <, >, a double quote or a character in the three listed ranges, so
     * adjacent text is not pulled in.
     */
    private val BARE_URL = "https?://[^\\s<>\"\\u4e00-\\u9fff\\u3000-\\u303f\\uff00-\\uffef]+".toRegex()
    private val PLACEHOLDER_REGEX = "\\u0000PH(\\d+)\\u0000".toRegex()
    private val FENCE_OPEN_GROUP = "^(`{3,}|~{3,})".toRegex()
    private val BACKTICK_FENCE_CLOSE = "^`{3,}\\s*$".toRegex()
    private val TILDE_FENCE_CLOSE = "^~{3,}\\s*$".toRegex()
    private val INLINE_CODE_SIMPLE = "`[^`\\n]*`".toRegex()

    // Stashes the value and returns a NUL-delimited index marker in its place.
    private fun storePlaceholder(stash: MutableList<String>, value: String): String {
        // The index is the list size before adding, so the third stored value becomes marker 2 and
        // can be looked up directly.
        val idx = stash.size
        stash.add(value)
        return "\u0000$PLACEHOLDER$idx\u0000"
    }

    /**
     * These wrappers all stash the whole match in one list; their call order in normalizeUrls
     * decides which pattern claims overlapping text.
     */
    private fun protectFencedBlock(match: MatchResult, stash1: MutableList<String>) =
        storePlaceholder(stash1, match.value)

    private fun protectInlineCode(match: MatchResult, stash1: MutableList<String>) =
        storePlaceholder(stash1, match.value)

    private fun protectImageLink(match: MatchResult, stash1: MutableList<String>) =
        storePlaceholder(stash1, match.value)

    private fun protectAttrDouble(match: MatchResult, stash1: MutableList<String>) =
        storePlaceholder(stash1, match.value)

    private fun protectAttrSingle(match: MatchResult, stash1: MutableList<String>) =
        storePlaceholder(stash1, match.value)

    private fun protectAutolink(match: MatchResult, stash1: MutableList<String>) =
        storePlaceholder(stash1, match.value)

    // Wraps a bare URL in angle brackets, moving trailing punctuation and unbalanced ')' outside.
    private fun trimUrlTrailing(m: MatchResult): CharSequence {
        var url = m.value
        // Matches under 10 characters come back unwrapped, and the loop stops trimming once the
        // URL is down to 10 characters.
        if (url.length < 10) return url

        var lostPunct = ""
        while (url.length > 10) {
            if (TRAILING_PUNCT.containsMatchIn(url)) {
                lostPunct = url.last() + lostPunct
                url = url.dropLast(1)
            } else if (url.endsWith(')') && url.count { it == ')' } > url.count { it == '(' }) {
                lostPunct = ")$lostPunct"
                url = url.dropLast(1)
            } else {
                break
            }
        }
        return "<$url>$lostPunct"
    }

    private fun restorePlaceholder(match: MatchResult, stash: List<String>): CharSequence {
        val idx = match.groupValues[1].toInt()
        // An index with no stash entry leaves the marker in place instead of throwing.
        return stash.getOrNull(idx) ?: match.value
    }

    fun normalizeUrls(text: String): String {
        val stash = mutableListOf<String>()
        var result = text

        // Fences go before inline code so their backticks are not read as spans, and every
        // protected region is swapped out before BARE_URL runs.
        result = FENCED_BLOCKS.replace(result) { protectFencedBlock(it, stash) }
        result = INLINE_CODE.replace(result) { protectInlineCode(it, stash) }
        result = INLINE_LINK.replace(result) { protectImageLink(it, stash) }
        result = ATTR_DOUBLE.replace(result) { protectAttrDouble(it, stash) }
        result = ATTR_SINGLE.replace(result) { protectAttrSingle(it, stash) }
        result = ANGLE_AUTOLINK.replace(result) { protectAutolink(it, stash) }
        result = BARE_URL.replace(result) { trimUrlTrailing(it) }

        // Placeholders may be nested inside stashed values, so restore a few rounds.
        var iterations = 0
        // The cap of 5 rounds also ends the loop when a marker has no stash entry and so never
        // disappears.
        while (result.contains("\u0000$PLACEHOLDER") && iterations < 5) {
            result = PLACEHOLDER_REGEX.replace(result) { restorePlaceholder(it, stash) }
            iterations++
        }

        return result
    }

    // Collapses a long run of stacked list markers on one line into a single item with escaped markers.
    private fun reformatBulletLine(line: String, insideFence: Ref.BooleanRef): CharSequence {
        // A line starting with ``` or ~~~ flips the shared flag, so lines between fences pass
        // through untouched.
        if (FENCE_START.containsMatchIn(line)) {
            insideFence.element = !insideFence.element
            return line
        }
        if (insideFence.element) return line

        val indent = LEADING_WHITESPACE.find(line)?.value ?: ""
        val expandedIndent = indent.replace("\t", "    ")
        // Tabs count as four columns; indents wider than three columns are returned unchanged.
        if (expandedIndent.length > 3) return line

        val bullets = mutableListOf<Char>()
        var pos = indent.length

        while (pos < line.length) {
            val ch = line[pos]
            val nextCh = line.getOrNull(pos + 1)
            // A marker counts only when followed by a space or tab, so text like **bold ends the
            // run.
            if ((ch == '-' || ch == '+' || ch == '*') && (nextCh == ' ' || nextCh == '\t')) {
                bullets.add(ch)
                pos++
                while (pos < line.length && (line[pos] == ' ' || line[pos] == '\t')) {
                    pos++
                }
            } else {
                break
            }
        }

        // For '- - - - - - - - - x' (nine markers) the result is '-' then eight '\-' then 'x',
        // space-separated; the backslashes make the extra markers literal.
        if (bullets.size <= MAX_BULLET_RUN) return line

        val tail = line.substring(pos)
        val escapedMarkers = bullets.drop(1).map { "\\$it" }
        val joinedTail = (escapedMarkers + if (tail.isNotEmpty()) listOf(tail) else emptyList())
            .joinToString(" ")

        return "$indent${bullets[0]} $joinedTail"
    }

    fun fixNestedBullets(text: String): String {
        val lines = text.split("\n")
        // Mutable box captured by the per-line lambda, so fence state carries from each line to
        // the next.
        val insideFence = Ref.BooleanRef()
        return lines.joinToString("\n") { reformatBulletLine(it, insideFence) }
    }

    // Joins a line holding only "N." with the following non-blank line.
    fun joinOrderedListItems(text: String): String {
        val lines = text.split("\n")
        val result = mutableListOf<String>()

        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            // '1.' followed by '  Buy milk' becomes '1. Buy milk'; both lines are consumed and the
            // second loses its indentation.
            val match = ORDERED_MARKER.find(line)

            if (match != null && i + 1 < lines.size) {
                val next = lines[i + 1].trim()
                // A blank next line, or a marker on the last line, leaves the marker line as it
                // is.
                if (next.isNotEmpty()) {
                    result.add("${match.groupValues[1]}. $next")
                    i += 2
                    continue
                }
            }

            result.add(line)
            i++
        }

        return result.joinToString("\n")
    }

    private fun protectCodeSpan(match: MatchResult, protected: MutableList<String>): CharSequence {
        val idx = protected.size
        protected.add(match.value)
        return "\u0000CP$idx\u0000"
    }

    private fun restoreCodeSpan(m: MatchResult, protected: List<String>): CharSequence {
        val idx = m.groupValues[1].toInt()
        return protected.getOrNull(idx) ?: m.value
    }

    // Percent-encodes parentheses inside link targets, matching the balanced closing paren.
    fun escapeLinkParens(text: String): String {
        val protected = mutableListOf<String>()
        // Code spans become CP markers first, so parentheses in code are neither counted nor
        // encoded.
        val working = text.replace(CODE_SPANS) { protectCodeSpan(it, protected) }
        val result = StringBuilder()
        var scanPos = 0

        LINK_OPEN.findAll(working).forEach { match ->
            val label = match.groupValues[1]
            // Depth starts at 1 for the '(' LINK_OPEN consumed; the scan stops with endPos on the
            // matching ')', and if none exists the link is skipped.
            var depth = 1
            var endPos = match.range.last + 1

            while (endPos < working.length && depth > 0) {
                when (working[endPos]) {
                    '(' -> depth++
                    ')' -> depth--
                }
                if (depth > 0) endPos++
            }

            if (depth == 0 && match.range.first >= scanPos) {
                val url = working.substring(match.range.last + 1, endPos)
                // Links without parentheses in the target are not appended here; they are copied
                // later with the surrounding text.
                if ("(" in url || ")" in url) {
                    val escapedUrl = url.replace("(", "%28").replace(")", "%29")
                    result.append(working, scanPos, match.range.first)
                    result.append(label).append('(').append(escapedUrl).append(')')
                    scanPos = endPos + 1
                }
            }
        }

        result.append(working, scanPos, working.length)
        return result.toString()
            .replace(CODE_PLACEHOLDER) { restoreCodeSpan(it, protected) }
    }

    private fun protectCodeBlock(m: MatchResult, stash: MutableList<String>): CharSequence {
        val idx = stash.size
        stash.add(m.value)
        return "\u0000$CODE_BLOCK_PLACEHOLDER$idx\u0000"
    }

    private fun restoreCodeBlock(m: MatchResult, stash: List<String>): CharSequence {
        val idx = m.groupValues[1].toInt()
        return stash.getOrNull(idx) ?: m.value
    }

    /**
     * [a](my file.md) becomes [a](my%20file.md); targets without spaces are returned as matched.
     */
    private fun encodeSpacesInUrl(m: MatchResult): CharSequence {
        val label = m.groupValues[1]
        val url = m.groupValues[2]
        if (" " !in url) return m.value
        val encodedUrl = url.replace(" ", "%20")
        return "$label($encodedUrl)"
    }

    fun encodeLinkTargets(text: String): String {
        val stash = mutableListOf<String>()
        // Code is swapped out first so link-like text inside code keeps its spaces.
        val working = text.replace(CODE_SPANS) { protectCodeBlock(it, stash) }
            .replace(LINK_WITH_TARGET) { encodeSpacesInUrl(it) }
        return working.replace(CODE_BLOCK_PLACEHOLDER_REGEX) { restoreCodeBlock(it, stash) }
    }

    // Appends closers for an open code fence or unbalanced inline markers in partial streamed text.
    fun closeUnfinishedMarkup(text: String): String {
        // A fence closes only on a line of three or more of its own character followed by nothing
        // but whitespace.
        val lines = text.split("\n")
        var activeFence = false
        var fenceChar = ' '

        for (line in lines) {
            val trimmed = line.trim()
            if (!activeFence) {
                val match = FENCE_OPEN_GROUP.find(trimmed)
                if (match != null) {
                    activeFence = true
                    fenceChar = match.groupValues[1][0]
                }
            } else {
                val closePattern = if (fenceChar == '`') BACKTICK_FENCE_CLOSE else TILDE_FENCE_CLOSE
                if (closePattern.containsMatchIn(trimmed)) {
                    activeFence = false
                }
            }
        }

        // An open fence gets three of its characters on a new line, and inline markers are then
        // not checked.
        if (activeFence) {
            return text + "\n" + fenceChar.toString().repeat(3)
        }

        var scanRegion = text
        // When the text has a blank line, only the part from the first blank line on is counted.
        val firstParaBreak = scanRegion.indexOf("\n\n")
        if (firstParaBreak >= 0) {
            scanRegion = scanRegion.substring(firstParaBreak)
        }

        // Complete fences and inline code are removed before counting, so markers inside code are
        // ignored.
        scanRegion = FENCED_BLOCKS.replace(scanRegion, "")
        var stripped = INLINE_CODE.replace(scanRegion, "")

        var closers = ""
        if (LONE_BACKTICK.findAll(stripped).count() % 2 != 0) {
            closers += "`"
            // After an odd backtick count, the recount also drops empty `` pairs before emphasis
            // is counted.
            stripped = INLINE_CODE_SIMPLE.replace(scanRegion, "")
        }
        // For '***x' the double count is 1, so '**' is added; removing '**' leaves '*x', adding
        // '*', for '***x***'.
        if (DOUBLE_ASTERISK.findAll(stripped).count() % 2 != 0) {
            closers += "**"
        }
        val withoutBold = stripped.replace("**", "")
        if (SINGLE_ASTERISK.findAll(withoutBold).count() % 2 != 0) {
            closers += "*"
        }
        if (DOUBLE_TILDE.findAll(stripped).count() % 2 != 0) {
            closers += "~~"
        }

        return if (closers.isNotEmpty()) text + closers else text
    }

    fun sanitize(text: String, isStreaming: Boolean): String {
        // escapeLinkParens must precede normalizeUrls and encodeLinkTargets, whose link patterns
        // stop at the first ')'.
        val afterOrdered = joinOrderedListItems(text)
        val afterBullets = fixNestedBullets(afterOrdered)
        val afterParens = escapeLinkParens(afterBullets)
        val afterUrls = normalizeUrls(afterParens)
        val afterSpaces = encodeLinkTargets(afterUrls)

        // Closers are appended only while streaming; finished text keeps its markers as written.
        return if (!isStreaming) afterSpaces else closeUnfinishedMarkup(afterSpaces)
    }
}
