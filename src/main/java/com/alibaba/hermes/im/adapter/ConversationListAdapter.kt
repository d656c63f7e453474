/*
 * Binds each row from its display model and attaches the row's tap and long-press handlers,
 * rebuilding them on every bind. Diffing is left to the ListAdapter with the callback passed in.
 * The adapter keeps no list state of its own. A tap builds a ChatCoreParam from the row's ids and
 * opens the chat. A long press builds a three-entry dialog whose entries depend on the row's
 * current pin and mute flags; the chosen index maps straight back to the action passed to
 * onAction.
 */
package com.alibaba.hermes.im.adapter

import android.app.AlertDialog
import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.intl.imbase.chat.pojo.ChatCoreParam
import com.alibaba.hermes.im.conversationlist.model.CLItemDisplayModel
import com.alibaba.hermes.im.conversationlist.view.CLRoundAvatarView
import com.alibaba.hermes.im.util.OpenChatUtil
import com.galnetra.android.app.R

/**
 * Rows of the conversation list: partner, last message (or draft), time and unread count. A tap
 * opens the chat; a long press offers pin/unpin, mute/unmute and remove, told to onAction with
 * the conversation id.
 */
class ConversationListAdapter(
    private val context: Context,
    diffCallback: DiffUtil.ItemCallback<CLItemDisplayModel>,
    private val onAction: (ActionType, String) -> Unit
) : ListAdapter<CLItemDisplayModel, ConversationListAdapter.ViewHolder>(diffCallback) {

    enum class ActionType { PIN, UNPIN, REMOVE, MUTE, UNMUTE }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatar: CLRoundAvatarView = view.findViewById(R.id.cl_item_avatar)
        val name: TextView = view.findViewById(R.id.cl_item_name)
        val content: TextView = view.findViewById(R.id.cl_item_content)
        val time: TextView = view.findViewById(R.id.cl_item_time)
        val unread: TextView = view.findViewById(R.id.cl_item_unread)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(context).inflate(R.layout.item_cl_conversation, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        val basic = item.basicModel
        // A null or empty nickname falls back to the target's id, so the name is never blank
        // unless that id is.
        val name = item.contactModel.nickName.takeUnless { it.isNullOrEmpty() } ?: basic.targetAliId
        holder.name.text = name
        // The avatar placeholder is the first character of the name; an empty name gives an empty
        // string rather than an error.
        holder.avatar.setDefaultAvatar(name.take(1))
        // A non-empty draft wins; otherwise the last message's text is shown, or nothing when
        // there is no last message.
        holder.content.text = basic.draftContent.ifEmpty { basic.lastMsg?.content.orEmpty() }
        // A zero or negative timestamp shows blank text instead of a relative time measured from
        // the epoch.
        holder.time.text = if (basic.latestTimeStamp > 0) {
            DateUtils.getRelativeTimeSpanString(basic.latestTimeStamp)
        } else {
            ""
        }
        holder.unread.visibility = if (basic.unreadNumber > 0) View.VISIBLE else View.GONE
        // For example, 150 shows "99+" and 42 shows "42"; the text is set even when the badge is
        // hidden.
        holder.unread.text = if (basic.unreadNumber > 99) "99+" else basic.unreadNumber.toString()
        // The listeners are set on every bind so a recycled holder opens this row's chat, not the
        // one it showed before.
        holder.itemView.setOnClickListener {
            OpenChatUtil.openChat(
                context,
                ChatCoreParam.Builder()
                    .selfAliId(basic.selfAliId)
                    .targetAliId(basic.targetAliId)
                    .conversationId(basic.id)
                    .fromPage("conversationList")
                    .build()
            )
        }
        holder.itemView.setOnLongClickListener {
            showActions(basic.id, basic.isTop, basic.isMute)
            // Returning true consumes the long press, so the tap handler does not also fire.
            true
        }
    }

    private fun showActions(conversationId: String, isTop: Boolean, isMute: Boolean) {
        // For a pinned, unmuted row the list is [UNPIN, MUTE, REMOVE]; the labels are built in the
        // same order, so the dialog's index picks the action directly.
        val actions = listOf(
            if (isTop) ActionType.UNPIN else ActionType.PIN,
            if (isMute) ActionType.UNMUTE else ActionType.MUTE,
            ActionType.REMOVE
        )
        val labels = actions.map {
            context.getString(
                when (it) {
                    ActionType.PIN -> R.string.cl_action_pin
                    ActionType.UNPIN -> R.string.cl_action_unpin
                    ActionType.MUTE -> R.string.cl_action_mute
                    ActionType.UNMUTE -> R.string.cl_action_unmute
                    ActionType.REMOVE -> R.string.cl_action_remove
                }
            )
        }.toTypedArray<CharSequence>()
        // The id taken at long-press time is the one sent to onAction, even if the list changes
        // while the dialog is open.
        AlertDialog.Builder(context)
            .setItems(labels) { _, which -> onAction(actions[which], conversationId) }
            .show()
    }
}
