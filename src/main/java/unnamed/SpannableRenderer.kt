/*
 * Markdown style builder that renders inline code on rounded background spans and list items with
 * ordered or unordered work list spans. Code of up to MAX_SEGMENT_LENGTH chars gets one span.
 * Longer code is cut into segments after separator chars or when a segment reaches the cap.
 * appendSegment gives each segment its own span, marked with whether it is the first or the last.
 * Zero-width spaces between segments give line breaking places to wrap.
 */
package unnamed

import android.text.SpannableStringBuilder
import android.text.Spanned
import kotlin.ranges.IntRange
import com.galnetra.work.aichat.components.markdown.items.text.style.WorkOrderedListSpan
import com.galnetra.work.aichat.components.markdown.items.text.style.WorkUnorderedListSpan

/**
 * A [SpannableMarkdownStyleBuilder] that renders inline code with [RoundedBackgroundSpan]s
 * and list items with the work list spans.
 */
internal class SpannableRenderer : SpannableMarkdownStyleBuilder() {
    companion object {
        /**
         * Goes between code segments; it adds no visible width but lets a line wrap there.
         */
        const val ZERO_WIDTH_SPACE = '\u200B'
        const val MAX_SEGMENT_LENGTH = 24
    }

    fun isSeparatorChar(current: Char) : Boolean {
        return current == '/' || current == '\\' || current == '-' || current == '_' || current == '.'
    }

    override fun code(charSequence: CharSequence): SpannableStringBuilder {
        // Short code stays whole under one span built with RoundedBackgroundSpan's no-argument
        // constructor.
        if (charSequence.length <= MAX_SEGMENT_LENGTH) {
            val builder = SpannableStringBuilder.valueOf(charSequence)
            builder.setSpan(RoundedBackgroundSpan(), 0, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            return builder
        }
        // Long code is cut after separators or every MAX_SEGMENT_LENGTH chars; the segments are
        // joined by zero-width spaces so that the text can wrap between them.
        val breakPoints = mutableListOf<IntRange>()
        val end = charSequence.length
        var currentStart = 0
        var currentLen = 0
        for (i in 0 until end) {
            val currentChar = charSequence[i]
            currentLen++
            if (i < charSequence.length - 1 && (isSeparatorChar(currentChar) ||  currentLen >= MAX_SEGMENT_LENGTH)) {
                breakPoints.add(currentStart until i + 1)
                currentStart = i + 1
                currentLen = 0
            }
        }
        // The tail the loop leaves open is added here; because the last char is never a cut point,
        // this holds for every input that reaches this line.
        if (currentStart < charSequence.length) {
            breakPoints.add(currentStart until charSequence.length)
        }
        val result = SpannableStringBuilder()
        // Only the first segment gets a start edge and only the last gets an end edge, so only the
        // outer ends are marked.
        for (i in breakPoints.indices) {
            val isFirst = i == 0
            val isLast = i == breakPoints.lastIndex
            appendSegment(result, charSequence, breakPoints[i], isFirst, isLast)
            if (i < breakPoints.lastIndex) {
                result.append(ZERO_WIDTH_SPACE)
            }
        }
        return result
    }

    fun appendSegment(
        builder: SpannableStringBuilder,
        source: CharSequence,
        range: IntRange,
        hasStartEdge: Boolean,
        hasEndEdge: Boolean,
    ) {
        // Empty ranges are skipped; append takes an exclusive end, hence last + 1, and the span
        // starts at the old length so it covers only the new text.
        if (range.first > range.last) return
        val segmentStart = builder.length
        builder.append(source, range.first, range.last + 1)
        builder.setSpan(
            RoundedBackgroundSpan(hasStartEdge, hasEndEdge),
            segmentStart,
            builder.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
    }

    /**
     * One WorkOrderedListSpan with nesting level, inherited orderedListColor and item index covers
     * the whole text.
     */
    override fun orderedList(charSequence: CharSequence, level: Int, index: Int): SpannableStringBuilder {
        val spannableString = SpannableStringBuilder.valueOf(charSequence)
        spannableString.setSpan(
            WorkOrderedListSpan(level, orderedListColor, index),
            0,
            spannableString.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        return spannableString
    }

    /**
     * Same as orderedList but with WorkUnorderedListSpan, which needs no index.
     */
    override fun unorderedList(charSequence: CharSequence, level: Int): SpannableStringBuilder {
        val spannableString = SpannableStringBuilder.valueOf(charSequence)
        spannableString.setSpan(
            WorkUnorderedListSpan(level, unorderedListColor),
            0,
            spannableString.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        return spannableString
    }
}
