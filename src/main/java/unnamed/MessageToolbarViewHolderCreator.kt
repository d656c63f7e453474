/*
 * Inflates the message toolbar item layout and wraps it in a MessageToolbarViewHolder, passing
 * through the page tracking info and both optional callbacks.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.components.toolbar.MessageToolbarViewHolder
import com.galnetra.work.sdk.aichat.model.UserFeedback

/**
 * onShareClick gets a string plus a completion callback taking a Boolean; either callback may be
 * null, and onFeedbackClick defaults to null.
 */
class MessageToolbarViewHolderCreator(
    private val onShareClick: ((String, (Boolean) -> Unit) -> Unit)?,
    private val onFeedbackClick: ((MessageToolbarItem, UserFeedback) -> Unit)? = null
) : ViewHolderCreator {
    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo
    ): BindableViewHolder<*> {
        // attachToRoot is false because the list adds the view itself; parent is passed so the
        // layout params from the XML root apply.
        val view = LayoutInflater.from(context).inflate(
            R.layout.layout_item_message_toolbar,
            parent,
            false
        )
        return MessageToolbarViewHolder(view, pageInfo, onShareClick, onFeedbackClick)
    }

}
