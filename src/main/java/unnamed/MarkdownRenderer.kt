/*
 * Turns markdown text into styled Spanned text or a RenderResult using MarkdownDocumentRenderer,
 * and puts the styled text on a TextView. Both conversion entry points catch any Throwable, log
 * it, report it together with the raw source, and return a fallback, so callers never receive an
 * exception. The TextView helpers all funnel into setMarkdownWithSpacing, which converts the text,
 * sets it, and then attaches table decoration.
 */
package unnamed

import android.alibaba.track.base.MonitorTrackInterface
import android.alibaba.track.base.model.TrackMap
import android.text.SpannableString
import android.text.Spanned
import android.widget.TextView

import com.galnetra.android.markdown.core.MarkdownStyleBuilder
import com.galnetra.android.markdown.extension.table.TableDecorationHelper

object MarkdownRenderer {

    /**
     * Sends a tracking event with the throwable's message and the raw input; either value may be
     * null.
     */
    fun reportParseFailure(originalStr: String?, t: Throwable) {
        MonitorTrackInterface.getInstance().trackEvent(
            "Accio_markdown_parse_failed",
            TrackMap()
                .addMap("msg", t.message)
                .addMap("originalStr", originalStr)
        )
    }

    @JvmStatic
    @Deprecated(
        message = "Deprecated, use fromMarkdown(source, styleBuilder, spacingConfig) instead",
        replaceWith = ReplaceWith("fromMarkdown(source, styleBuilder, spacingConfig)"),
        level = DeprecationLevel.WARNING
    )
    /**
     * Forwards only the style builder, with a null replaced by DefaultMarkdownStyleBuilder;
     * spacing uses the default MarkdownSpacing.
     */
    fun fromMarkdownWithImageSize(
        source: String?,
        imageSize: Int = ColorResolver.dpToPx(100).toInt(),
        styleBuilder: MarkdownStyleBuilder? = null
    ): Spanned {
        return fromMarkdown2(
            source,
            styleBuilder = styleBuilder ?: DefaultMarkdownStyleBuilder()
        )
    }

    @JvmStatic
    fun fromMarkdown2(
        source: String?,
        styleBuilder: MarkdownStyleBuilder = DefaultMarkdownStyleBuilder(),
        spacingConfig: MarkdownSpacing = MarkdownSpacing()
    ): Spanned {
        return try {
            // The !! turns a null render result into a NullPointerException, which the catch below
            // handles like any other failure.
            MarkdownDocumentRenderer(source, styleBuilder, spacingConfig)
                .render()!!
        } catch (t: Throwable) {
            // Fallback
            Logger2.logDebug("Markdown-log", "fromMarkdown error: ${t.message}")
            reportParseFailure(source, t)
            // The fallback is the unstyled source text; a null source yields an empty
            // SpannableString.
            SpannableString(source ?: "")
        }
    }

    @JvmStatic
    fun parseMarkdown(
        source: String?,
        styleBuilder: MarkdownStyleBuilder = DefaultMarkdownStyleBuilder(),
        spacingConfig: MarkdownSpacing = MarkdownSpacing()
    ): RenderResult {
        return try {
            MarkdownDocumentRenderer(source, styleBuilder, spacingConfig)
                .parse2()!!
        } catch (t: Throwable) {
            // Fallback
            Logger2.logDebug("Markdown-log", "fromMarkdown error: ${t.message}")
            reportParseFailure(source, t)
            // On failure, callers get an empty result instead of an exception.
            RenderResult.empty()
        }
    }

    @JvmStatic
    fun setMarkdown(textView: TextView, source: String?) {
        setMarkdownWithSpacing(textView, source)
    }

    @JvmStatic
    fun setMarkdownWithStyle(
        textView: TextView,
        source: String?,
        styleBuilder: MarkdownStyleBuilder
    ) {
        setMarkdownWithSpacing(textView, source, styleBuilder)
    }

    @JvmStatic
    fun setMarkdownWithSpacing(
        textView: TextView,
        source: String?,
        styleBuilder: MarkdownStyleBuilder = DefaultMarkdownStyleBuilder(),
        spacingConfig: MarkdownSpacing = MarkdownSpacing()
    ) {
        val markdown = fromMarkdown2(source, styleBuilder, spacingConfig)

        textView.text = markdown
        // Runs after the text is assigned on every call, including when the fallback plain text
        // was set.
        TableDecorationHelper.attach(textView)

    }
}
