/*
 * Splits chat markdown into TEXT and FOLLOW_UP segments. Suggestions come as a :::followup block
 * of bracketed items, a run of single-line follow tags, or a multi-line follow tag wrapping option
 * tags. parseSegments finds blocks with one regex, skips those starting inside fenced code,
 * extracts items with a per-form regex, and merges blocks separated only by whitespace, joining
 * items with newlines. trimPartialFollowUp cuts an unfinished tag off the end of the text.
 */
package unnamed

import com.galnetra.work.aichat.components.markdown.SegmentType
import kotlin.ranges.IntRange

internal object FollowUpParser {

    // --- Pre-compiled Regex patterns ---

    private const val WS = "[ \\t\\u00A0\\u3000]"
    /**
     * Spaces or tabs, at most one newline, then more spaces: parts of a block may continue on the
     * next line, but a blank line ends the block.
     */
    private const val WS_LINE = "$WS*(?:\\n$WS*)?"
    /**
     * Stops at the first closing tag and never crosses a newline, so one tag cannot swallow the
     * next.
     */
    private const val FOLLOW_BODY = "(?:(?!</follow>)[^\\n])*"
    private const val FOLLOW_TAG = "<follow>$FOLLOW_BODY</follow>"
    private const val OPTION_BODY = "(?:(?!</option>)[\\s\\S])*"
    /**
     * Also refuses an opening tag, so a continuation block cannot absorb a following follow tag.
     */
    private const val FOLLOW_TEXT_BODY = "(?:(?!</follow>)(?!<follow>)[\\s\\S])*"

    /**
     * A match starts at text start or after a newline (group 1) and must end before a newline or
     * the end, so a tag in mid-sentence is not a block.
     */
    private val FOLLOW_UP_BLOCK_REGEX = Regex(
        "(^|\\n)($WS*)(?::::followup" + // groups 1,2: leading newline + indent
            "$WS_LINE" + // optional newline whitespace
            "(\\[[^\\]]*\\](?:$WS_LINE\\[[^\\]]*\\])*)" + // group 3: content
            "(?:$WS_LINE:::)?" + // optional closing :::
            "|" +
            "($FOLLOW_TAG(?:$WS_LINE$FOLLOW_TAG)*)" + // group 4: follow sequence
            "|" +
            "<follow>$WS*\\n($FOLLOW_TEXT_BODY)</follow>)" + // group 5: continuation block
            "$WS*(?=\\n|$)",
    )

    // Matches an unfinished follow-up tag at the end of the text
    private val PARTIAL_FOLLOW_REGEX = Regex(
        "(^|\\n)$WS*(?:$FOLLOW_TAG$WS*(?:\\n$WS*)?)*" +
            "(?:" +
            "<follow>$WS*\\n(?:(?!</follow>)[\\s\\S])*" + // partial multi-line <follow>
            "|<follow>$FOLLOW_BODY" + // partial same-line <follow>
            "|<f(?:o(?:l(?:l(?:o(?:w)?)?)?)?)?" + // partial opening tag
            ")$",
    )

    // --- Inner helpers ---

    private val BRACKET_REGEX = Regex("\\[([^\\]]*)\\]")
    /**
     * Single-line item form; the captured inner text is trimmed by extractGroups.
     */
    private val FOLLOW_REGEX = Regex("<follow>($FOLLOW_BODY)</follow>")
    /**
     * Option bodies may span lines.
     */
    private val OPTION_REGEX = Regex("<option>($OPTION_BODY)</option>")

    // --- Code block protection ---

    private val FENCE_CLOSE_REGEX = Regex("^(`{3,}|~{3,})\\s*$")
    private val FENCE_OPEN_REGEX = Regex("^(`{3,}|~{3,})")

    /** Finds the ranges of fenced code blocks; a cheap substring scan comes first. */
    private fun findCodeBlockRanges(text: String): List<IntRange> {
        // Cheap substring scan; with no fence markers there is nothing to protect.
        if (!text.contains("```") && !text.contains("~~~")) return emptyList()
        val ranges = mutableListOf<IntRange>()
        var inFence = false
        var fenceChar: Char = ' '
        var fenceLen = 0
        var openStart = 0
        var offset = 0
        // offset tracks each line's start in text. For "a\n```\nx\n```" the fence opens at 2 and
        // closes on the line at 8, giving range 2 until 11.
        for (line in text.split("\n")) {
            // Only spaces and tabs are stripped, so fences at any indentation count.
            val trimmed = line.trimStart(' ', '\t')
            if (!inFence) {
                FENCE_OPEN_REGEX.find(trimmed)?.let { m ->
                    inFence = true
                    fenceChar = m.groupValues[1][0]
                    fenceLen = m.groupValues[1].length
                    openStart = offset
                }
            } else {
                val closeMatch = FENCE_CLOSE_REGEX.find(trimmed)
                if (closeMatch != null) {
                    val cf = closeMatch.groupValues[1]
                    // A closer must repeat the opening character at least as many times; "```"
                    // does not close a "````" fence, which then runs on.
                    if (cf[0] == fenceChar && cf.length >= fenceLen) {
                        ranges.add(openStart until (offset + line.length))
                        inFence = false
                    }
                }
            }
            offset += line.length + 1 // +1 for the newline separator
        }
        // Unclosed fence extends to end
        if (inFence) ranges.add(openStart until text.length)
        return ranges
    }

    /** Extract content from all matches of a pattern's first capture group. */
    private fun extractGroups(payload: String, regex: Regex): List<String> =
        regex.findAll(payload).mapNotNull { match ->
            val inner = match.groupValues.getOrNull(1) ?: return@mapNotNull null
            // Blank items are dropped, so a block of empty brackets yields no items.
            inner.trim().takeIf { it.isNotEmpty() }
        }.toList()

    // --- Public API ---

    /** Returns true when the payload may contain a follow-up chunk; skip heavier regex work otherwise. */
    fun containsFollowUp(text: String): Boolean =
        text.contains(":::followup") || text.contains("<follow>")

    /**
     * Ranges are half-open at the line end, so an offset on the closing fence line counts as
     * inside.
     */
    private fun isInRanges(ranges: List<IntRange>, offset: Int): Boolean =
        ranges.any { offset in it }

    fun parseSegments(text: String): List<MarkdownSegment> {
        // Empty text gives no segments at all.
        if (!containsFollowUp(text)) {
            return if (text.isEmpty()) emptyList() else listOf(MarkdownSegment(SegmentType.TEXT, text))
        }
        val matches = FOLLOW_UP_BLOCK_REGEX.findAll(text).toList()
        // Markers present but no line-anchored block, such as a tag in mid-sentence, leave the
        // text whole.
        if (matches.isEmpty()) {
            return listOf(MarkdownSegment(SegmentType.TEXT, text))
        }

        // A match is judged by the offset after its leading newline, since that newline belongs to
        // the line before.
        val codeRanges = findCodeBlockRanges(text)

        val segments = mutableListOf<MarkdownSegment>()
        var lastEnd = 0
        var lastMatchEnd = -1

        for (match in matches) {
            // Either empty or the single leading newline.
            val precedingText = match.groupValues.getOrNull(1).orEmpty()
            val matchStart = match.range.first

            // Skip matches inside code blocks (check after the preceding newline)
            if (isInRanges(codeRanges, matchStart + precedingText.length)) continue

            val matchEnd = match.range.last + 1

            // Extract follow contents
            val contentStr = match.groupValues.getOrNull(3).orEmpty()
            val followSequence = match.groupValues.getOrNull(4).orEmpty()
            val continuedFollow = match.groupValues.getOrNull(5).orEmpty()

            // Exactly one form matched, so exactly one of these groups is non-empty.
            val followContents = when {
                contentStr.isNotEmpty() -> extractGroups(contentStr, BRACKET_REGEX)
                followSequence.isNotEmpty() -> extractGroups(followSequence, FOLLOW_REGEX)
                continuedFollow.isNotEmpty() -> extractGroups(continuedFollow, OPTION_REGEX)
                else -> emptyList()
            }

            // Skipped matches leave lastEnd unchanged, so their text reappears here or as trailing
            // text.
            val precedingChunk = text.substring(lastEnd, matchStart)
            val gapBetweenMatches = if (lastMatchEnd >= 0) text.substring(lastMatchEnd, matchStart) else ""
            // Merging needs an earlier accepted match, whitespace-only text since it, and a
            // FOLLOW_UP last segment; the next match's own leading newline is discarded.
            val canMerge = lastMatchEnd >= 0 &&
                gapBetweenMatches.all(Char::isWhitespace) &&
                segments.lastOrNull()?.type == SegmentType.FOLLOW_UP

            if (canMerge) {
                val lastSeg = segments.last()
                // The body is split back into items so the merged list keeps one item per line.
                val mergedFollowUps = if (lastSeg.body.isNotEmpty()) {
                    lastSeg.body.split("\n") + followContents
                } else {
                    followContents
                }
                segments[segments.lastIndex] = MarkdownSegment(
                    SegmentType.FOLLOW_UP,
                    mergedFollowUps.joinToString("\n"),
                )
            } else {
                if (precedingChunk.isNotEmpty()) {
                    segments.add(MarkdownSegment(SegmentType.TEXT, precedingChunk))
                }
                // The leading newline becomes its own TEXT segment, so the text around a block
                // keeps its line break.
                if (precedingText.isNotEmpty()) {
                    segments.add(MarkdownSegment(SegmentType.TEXT, precedingText))
                }
                // A block with no items adds no segment, so the next block cannot merge and starts
                // fresh.
                if (followContents.isNotEmpty()) {
                    segments.add(
                        MarkdownSegment(
                            SegmentType.FOLLOW_UP,
                            followContents.joinToString("\n"),
                        ),
                    )
                }
            }

            // The whole match, including its leading newline and trailing spaces, is consumed.
            lastEnd = matchEnd
            lastMatchEnd = matchEnd
        }

        // Everything after the last accepted block is kept as TEXT.
        if (lastEnd < text.length) {
            val trailing = text.substring(lastEnd)
            if (trailing.isNotEmpty()) {
                segments.add(MarkdownSegment(SegmentType.TEXT, trailing))
            }
        }

        return segments
    }

    fun trimPartialFollowUp(text: String): String {
        if (text.isEmpty()) return text
        // Early bail: partial follow-up must contain "<f" (opening tag prefix)
        if (!text.contains("<f")) return text

        // The regex is anchored to the end, so only a trailing fragment is found. For "Hi\n<fol",
        // trimIndex is 2 + 1 = 3, leaving "Hi\n".
        val match = PARTIAL_FOLLOW_REGEX.find(text) ?: return text
        val precedingText = match.groupValues.getOrNull(1).orEmpty()
        val trimIndex = match.range.first + precedingText.length
        // Don't trim if <follow> is inside a code block
        return if (isInRanges(findCodeBlockRanges(text), trimIndex)) {
            text
        } else {
            text.substring(0, trimIndex)
        }
    }
}
