/*
 * Handles styled text that may end in an invisible spacer. findVisibleEnd finds where the visible
 * content stops, getCharacterOffsets lists character boundaries up to that point, and
 * truncateAndCopySpans cuts the text there and puts fresh copies in place of certain spans.
 */
package unnamed

import android.icu.text.BreakIterator
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.ReplacementSpan

import com.galnetra.android.markdown.span.LinkSpan
import com.galnetra.work.aichat.components.markdown.items.text.style.WorkOrderedListSpan
import com.galnetra.work.aichat.components.markdown.items.text.style.WorkUnorderedListSpan

object SpannableTextHelper {
    /**
     * Returns ascending offsets that start with 0, leaving out boundaries inside a replacement
     * span or just before a zero-width space; an empty visible part gives only 0.
     */
    fun getCharacterOffsets(text: Spanned): IntArray {
        val visibleEnd = findVisibleEnd(text)
        val iterator = BreakIterator.getCharacterInstance().apply {
            setText(text.subSequence(0, visibleEnd).toString())
        }
        val inlineRanges = text.getSpans(0, text.length, ReplacementSpan::class.java)
            .map {
                // until makes last equal end minus one, so for a span from 3 to 6 only cursors 4
                // and 5 count as inside, and its edges stay as offsets.
                text.getSpanStart(it) until text.getSpanEnd(it)
            }
        val offsets = mutableListOf(0)

        var cursor = iterator.next()
        while (cursor != BreakIterator.DONE) {
            val insideInlineSpan = inlineRanges.any { range ->
                cursor > range.first && cursor <= range.last
            }
            // The iterator ran on a prefix starting at 0, so its positions index text directly;
            // the final boundary equals visibleEnd, which the bounds check guards.
            val insideZeroWidthSpace = cursor < visibleEnd && text[cursor] == '\u200b'
            if (!insideInlineSpan && !insideZeroWidthSpace) {
                offsets += cursor
            }
            cursor = iterator.next()
        }

        return offsets.toIntArray()
    }

    /**
     * Name matching accepts only those exact classes and not their subclasses, while the is checks
     * also accept subclasses; text with no spans gives true.
     */
    fun containsOnlySupportedSpans(text: Spanned): Boolean {
        val spans = text.getSpans(0, text.length, Any::class.java)
        return spans.all { span ->
            span is LinkSpan ||
                span is WorkRoundedBackgroundSpan ||
                span is WorkOrderedListSpan ||
                span is WorkUnorderedListSpan ||
                span.javaClass.name in setOf(
                    "android.text.style.StyleSpan",
                    "android.text.style.ForegroundColorSpan",
                    "android.text.style.BackgroundColorSpan",
                    "android.text.style.AbsoluteSizeSpan",
                    "android.text.style.RelativeSizeSpan",
                    "android.text.style.UnderlineSpan",
                    "android.text.style.StrikethroughSpan",
                    "android.text.style.SubscriptSpan",
                    "android.text.style.SuperscriptSpan",
                    "android.text.style.QuoteSpan",
                    "com.galnetra.android.markdown.span.FontSpan",
                    "com.galnetra.android.markdown.span.MarkDownQuoteBlockSpan",
                    "com.galnetra.android.markdown.span.BottomSpacingSpan"
                )
        }
    }

    fun findVisibleEnd(text: Spanned): Int {
        // A spacer is a zero-size AbsoluteSizeSpan that runs to the end of the text over exactly a
        // newline and a space; for text "abc" plus that tail, the result is 3.
        val spacerSpan = text.getSpans(0, text.length, AbsoluteSizeSpan::class.java)
            .firstOrNull { span ->
                span.size == 0 &&
                    text.getSpanEnd(span) == text.length &&
                    text.subSequence(text.getSpanStart(span), text.length).toString() == "\n "
            }
        return if (spacerSpan != null) {
            text.getSpanStart(spacerSpan)
        } else {
            text.length
        }
    }

    fun truncateAndCopySpans(source: Spanned, visibleEnd: Int): Spanned {
        val safeVisibleEnd = visibleEnd.coerceIn(0, source.length)
        val builder = SpannableStringBuilder(source, 0, safeVisibleEnd)
        builder.getSpans(0, builder.length, Any::class.java).forEach { span ->
            val replacement = when (span) {
                is LinkSpan -> {
                    // The link color is read back by letting the old span paint a fresh TextPaint.
                    val paint = TextPaint()
                    span.updateDrawState(paint)
                    LinkSpan(span.url, paint.color)
                }
                is WorkRoundedBackgroundSpan -> span.copy()
                is WorkOrderedListSpan -> span.copyForView()
                is WorkUnorderedListSpan -> span.copyForView()
                else -> null
            } ?: return@forEach

            // Start, end and flags are read before removeSpan, because the builder no longer
            // reports them once the span is removed.
            val start = builder.getSpanStart(span)
            val end = builder.getSpanEnd(span)
            val flags = builder.getSpanFlags(span)
            builder.removeSpan(span)
            builder.setSpan(replacement, start, end, flags)
        }
        return builder
    }
}
