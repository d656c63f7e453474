package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import com.galnetra.work.aichat.components.markdown.items.codeblock.MarkdownCodeBlockView

/** The row of a fenced code block in an answer: its code and language label on the block view. */
class MarkdownCodeBlockViewHolder(
    val codeBlockView: MarkdownCodeBlockView,
    pageTrackInfo: PageTrackInfo
) : BindableViewHolder<CodeBlockChatItem>(codeBlockView, pageTrackInfo) {

    override fun onBind(model: CodeBlockChatItem) {
        codeBlockView.setCodeBlock(model.code, model.language)
    }
}
