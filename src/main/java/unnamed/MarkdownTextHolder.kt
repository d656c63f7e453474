/*
 * Shows a MarkdownTextItem cut at its visibleEnd with its fade ranges, and skips re-rendering when
 * the same text and cut point are already on screen; the last fields cache this and onRecycle
 * clears them. Before a selection starts, the full text is shown without fades, and when the
 * selection ends the model is bound again.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.text.Spanned
import android.view.View

import com.galnetra.work.aichat.components.markdown.items.text.MarkdownTextView
import com.galnetra.work.aichat.model.ChatItem

/**
 * ViewHolder for [MarkdownTextItem].
 *
 * Supports text selection: binding is skipped while a selection exists for the
 * same item, and the full text (no truncation) is shown while the user is
 * selecting.
 */
class MarkdownTextHolder(
    pageTrackInfo: PageTrackInfo,
    val textView: MarkdownTextView,
    private val onMarkdownLinkClick: ((String, ChatItem?) -> Unit)? = null,
    private val onTextSelection: (() -> Unit)? = null
): BindableViewHolder<MarkdownTextItem>(textView, pageTrackInfo) {

    /**
     * Conversation id paired with renderKey, or with rawText when renderKey is null; it identifies
     * the item the view last showed.
     */
    private var lastKey: Pair<String, String>? = null
    private var lastText: Spanned? = null
    private var lastRenderParam: Int = -1

    init {
        textView.setOnLinkClickListener { _: View?, linkUrl: String? ->
            onMarkdownLinkClick?.invoke(linkUrl!!, model)
        }
        textView.beforeTextSelection = {
            textView.setFadeRanges(emptyList())
            model?.let {
                textView.setMarkdownText(
                    SpannableTextHelper.truncateAndCopySpans(it.renderText, it.renderText.length)
                )
                // Forces the next bind to re-render, since the view now holds the full text rather
                // than the cut frame.
                lastRenderParam = -1
            }
            onTextSelection?.invoke()
        }
        textView.onTextSelectionFinished = {
            model?.let { currentModel ->
                bind(currentModel)
            }
        }
    }

    override fun onRecycle() {
        model = null
        lastKey = null
        lastText = null
        lastRenderParam = -1
        textView.setFadeRanges(emptyList())
        textView.text = ""
    }

    override fun onBind(model: MarkdownTextItem) {
        val key = model.itemContext.conversationId to (model.renderKey ?: model.rawText)
        // Rebinding would replace the text and lose the user's selection on this same item, so the
        // bind is skipped.
        if (textView.hasSelection() && lastKey == key) return
        // Uses reference equality on renderText, so a new text object counts as a new frame. For
        // example, with the same key and object, visibleEnd 40 then 40 reuses the frame, while 40
        // then 55 re-renders.
        val sameFrame = lastKey == key && lastText === model.renderText && lastRenderParam == model.visibleEnd
        lastKey = key

        if (!sameFrame) {
            val spannedText = SpannableTextHelper.truncateAndCopySpans(model.renderText, model.visibleEnd)
            textView.setMarkdownText(spannedText)
            lastText = model.renderText
            lastRenderParam = model.visibleEnd
        }

        textView.setFadeRanges(model.fades)
    }

    override fun bindWithPayload(model: MarkdownTextItem, payload: String?) {
        bind(model)
    }
}
