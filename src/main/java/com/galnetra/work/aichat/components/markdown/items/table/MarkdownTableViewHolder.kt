/*
 * Binds a markdown table item: a header with a title plus copy and expand buttons, and a table
 * layout that renders the item. The buttons stay hidden while the item is still streaming. Copy
 * puts the raw table text on the clipboard, and expand opens a full-screen preview; both show or
 * launch first and then report an analytics event. Link taps inside the table are forwarded
 * together with the currently bound item. Recycling clears the table and the item, so later button
 * taps do nothing.
 */
package com.galnetra.work.aichat.components.markdown.items.table

import android.alibaba.support.analytics.PageTrackInfo
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.ImageButton
import androidx.core.view.isVisible
import com.galnetra.android.app.R
import com.galnetra.android.markdown.span.LinkSpan
import com.galnetra.work.aichat.components.markdown.ContentHeaderView
import com.galnetra.work.aichat.components.markdown.items.table.preview.MarkdownTablePreviewActivity
import com.galnetra.work.aichat.model.ChatItem
import unnamed.AccioDPLToast
import unnamed.AnalyticsReporter
import unnamed.BindableViewHolder

private typealias Data = MdTableItem

class MarkdownTableViewHolder(
    itemView: View,
    pageTrackInfo: PageTrackInfo,
    val tableLayout: MdTableLayout,
    onMarkdownLinkClick: ((String, ChatItem?) -> Unit)?,
) : BindableViewHolder<Data>(itemView, pageTrackInfo) {

    /**
     * The !! throws if the item layout has no header view with this id.
     */
    private val header: ContentHeaderView = itemView.findViewById(R.id.markdown_table_header)!!
    private val copyButton: ImageButton
    private val previewButton: ImageButton

    init {
        // addAction returns the created button, which is kept so onBind and onRecycle can toggle
        // its visibility.
        copyButton = header.addAction(
            iconResId = R.drawable.ic_content_copy,
            description = itemView.context.getString(R.string.work_copy),
            mOnClick = ::onCopyClick
        )
        previewButton = header.addAction(
            iconResId = R.drawable.ic_content_expand,
            description = itemView.context.getString(R.string.work_cd_expand),
            mOnClick = ::onPreviewClick,
        )
        header.title = itemView.context.getString(R.string.work_markdown_table_title)
        // Set once for the holder's lifetime. The lambda reads model when a link is tapped, so it
        // passes whichever item is bound at that time. The url!! throws if the span reports a null
        // URL.
        tableLayout.setOnLinkClickListener(LinkSpan.OnLinkClickListener { _, url ->
            onMarkdownLinkClick?.invoke(url!!, model)
        })
    }

    /**
     * Hides the actions and drops the item, so a tap arriving after recycling finds no model and
     * returns.
     */
    override fun onRecycle() {
        tableLayout.recycle()
        copyButton.isVisible = false
        previewButton.isVisible = false
        model = null
    }

    override fun onBind(model: Data) {
        val isStreaming = model.itemContext.isStreaming
        // The actions appear only for a finished table. A rebind with isStreaming false shows
        // them.
        copyButton.isVisible = !isStreaming
        previewButton.isVisible = !isStreaming
        tableLayout.bindData(model)
    }

    /**
     * Returns silently when no item is bound or the clipboard service is missing. The table title
     * is used as the clip label.
     */
    fun onCopyClick() {
        model?.also { item ->
            val ctx = itemView.context
            val manager = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                ?: return
            val clip = ClipData.newPlainText(
                ctx.getString(R.string.work_markdown_table_title),
                item.rawTableText
            )
            manager.setPrimaryClip(clip)
            AccioDPLToast.showSuccess(ctx, ctx.getString(R.string.work_copied_to_clipboard))

            item.itemContext.apply {
                AnalyticsReporter.reportTableCopy(
                    conversationId = conversationId,
                    messageId = messageId,
                    requestId = requestId,
                )
            }
        }
    }

    fun onPreviewClick() {
        // The qualified reference reads the holder's property, because the local val of the same
        // name shadows it.
        val model = this@MarkdownTableViewHolder.model ?: return
        val context = itemView.context
        MarkdownTablePreviewActivity.launch(context, model)
        model.itemContext.apply {
            AnalyticsReporter.reportTablePreview(
                conversationId = conversationId,
                messageId = messageId,
                requestId = requestId,
            )
        }
    }

}
