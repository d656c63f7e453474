/*
 * Toolbar under a chat message with copy, share, like and dislike buttons. Copy looks up the
 * latest matching assistant message in MessageStore, sanitizes its content and puts it on the
 * clipboard. On success it reports analytics and shows a check icon for two seconds. Share shows a
 * loading indicator until the share callback reports back, while like and dislike only forward the
 * current model to the feedback callback. Each bind cancels any pending copy reset, returns copy
 * and share to idle, and restyles the feedback buttons from the model's feedback.
 */
package com.galnetra.work.aichat.components.toolbar

import android.alibaba.support.analytics.PageTrackInfo
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.core.view.ViewCompat

import com.galnetra.android.app.R
import com.galnetra.work.sdk.aichat.model.Role
import com.galnetra.work.sdk.aichat.model.UserFeedback
import com.galnetra.work.sdk.aichat.share.ShareSnapshotBuilder

import unnamed.Analytics
import unnamed.BindableViewHolder
import unnamed.ClipboardHelper
import unnamed.LoadingViewHelper
import unnamed.MessageStore
import unnamed.MessageToolbarItem

internal class MessageToolbarViewHolder(
    itemView: View,
    pageTrackInfo: PageTrackInfo,
    private val onShareClickCallback: ((messageId: String, callback: (Boolean) -> Unit) -> Unit)?,
    private val onFeedbackClickCallback: ((MessageToolbarItem, feedback: UserFeedback) -> Unit)?,
) : BindableViewHolder<MessageToolbarItem>(itemView, pageTrackInfo) {

    /**
     * The layout must contain each of these ids; if one is missing, the !! throws while the holder
     * is being constructed.
     */
    private val copyButton: ImageView = itemView.findViewById(R.id.message_toolbar_copy)!!
    private val shareButton: View = itemView.findViewById(R.id.message_toolbar_share)!!
    private val shareIcon: ImageView = itemView.findViewById(R.id.message_toolbar_share_icon)!!
    private val shareProgress: ProgressBar = itemView.findViewById(R.id.message_toolbar_share_progress)!!
    private val likeButton: ImageView = itemView.findViewById(R.id.message_toolbar_like)!!
    private val dislikeButton: ImageView = itemView.findViewById(R.id.message_toolbar_dislike)!!

    /**
     * Main-looper handler, so that the share completion and the delayed copy reset change views on
     * the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Starts as null rather than IDLE, so the first setCopyState(IDLE) in onBind passes the
     * equality check and sets the icon.
     */
    private var copyState: CopyState? = null
    private var shareState: ShareState? = null
    private var resetCopyRunnable: Runnable? = null
    private var hasBound = false
    /**
     * Feedback from the previous bind, compared in onBind to decide which buttons to restyle.
     */
    private var lastFeedback: UserFeedback? = null

    init {
        likeButton.setOnClickListener { sendLike() }
        dislikeButton.setOnClickListener { sendDislike() }
        copyButton.setOnClickListener { copyMessage() }
        shareButton.setOnClickListener { requestShare() }
    }

    override fun onBind(model: MessageToolbarItem) {
        // Cancels a reset still pending from the previously bound message, so it cannot fire
        // against the new one.
        resetCopyRunnable?.let(handler::removeCallbacks)
        resetCopyRunnable = null
        setShareState(ShareState.IDLE)
        setCopyState(CopyState.IDLE)

        // After the first bind, a feedback button is only refreshed when its selected state changed.
        val feedback = model.userFeedback
        // Example: lastFeedback LIKE and new feedback DISLIKE changes both buttons; null to null
        // changes neither after the first bind.
        val likeStateChanged = if (hasBound) {
            (lastFeedback == UserFeedback.LIKE) != (feedback == UserFeedback.LIKE)
        } else {
            true
        }
        if (likeStateChanged) {
            updateFeedbackButton(
                button = likeButton,
                selected = feedback == UserFeedback.LIKE,
                normalIcon = R.drawable.ic_work_message_like_normal,
                selectedIcon = R.drawable.ic_work_message_like_selected,
                normalDescriptionRes = R.string.work_message_like,
                selectedDescriptionRes = R.string.work_message_unlike
            )
        }

        val dislikeStateChanged = if (hasBound) {
            (lastFeedback == UserFeedback.DISLIKE) != (feedback == UserFeedback.DISLIKE)
        } else {
            true
        }
        if (dislikeStateChanged) {
            updateFeedbackButton(
                button = dislikeButton,
                selected = feedback == UserFeedback.DISLIKE,
                normalIcon = R.drawable.ic_work_message_dislike_normal,
                selectedIcon = R.drawable.ic_work_message_dislike_selected,
                normalDescriptionRes = R.string.work_message_dislike,
                selectedDescriptionRes = R.string.work_message_undislike
            )
        }
        lastFeedback = feedback
        hasBound = true
    }

    private fun copyMessage() {
        val currentModel = model ?: return
        // Ignores taps while the success icon is showing.
        if (copyState != CopyState.IDLE) return
        val conversationId = currentModel.conversationId
        val messageId = currentModel.messageId
        val text = findCopyableText(conversationId, messageId) ?: return
        val copied = ClipboardHelper.copyText(itemView.context, "message", text)
        // When the clipboard write fails, no analytics is reported and no success icon is shown.
        if (!copied) return
        Analytics.reportCopyClick(conversationId, messageId, "assistant", "toolbar")
        handler.post {
            showCopySuccess()
        }
    }

    private fun showCopySuccess() {
        setCopyState(CopyState.SUCCESS)
        val runnable = Runnable {
            setCopyState(CopyState.IDLE)
        }
        resetCopyRunnable = runnable
        // Returns the icon to the copy glyph after 2000 ms unless onBind cancels it first.
        handler.postDelayed(runnable, 2_000L)
    }

    private fun sendDislike() {
        val currentModel = model ?: return
        onFeedbackClickCallback?.invoke(currentModel, UserFeedback.DISLIKE)
    }

    private fun sendLike() {
        val currentModel = model ?: return
        onFeedbackClickCallback?.invoke(currentModel, UserFeedback.LIKE)
    }

    private fun requestShare() {
        val currentModel = model ?: return
        // While loading, further share taps are ignored.
        if (shareState != ShareState.IDLE) return
        setShareState(ShareState.LOADING)
        // The Boolean result is not used; any completion returns the button to idle, posted to the
        // main thread.
        onShareClickCallback?.invoke(currentModel.messageId) {
            handler.post {
                setShareState(ShareState.IDLE)
            }
        }
    }

    // Content of the latest non-blank assistant message with this id, prepared for copying.
    private fun findCopyableText(conversationId: String, messageId: String): String? {
        if (conversationId.isBlank()) return null
        // Matches either id field, assistant role and non-blank content; lastOrNull picks the last
        // such message in store order.
        val assistantMessage = MessageStore.getMessages(conversationId).lastOrNull { message ->
            (message.messageId == messageId || message.id == messageId) &&
                message.role == Role.ASSISTANT &&
                message.content.trim().isNotEmpty()
        } ?: return null
        // Sanitizing can leave only whitespace, and then null is returned and nothing is copied.
        return ShareSnapshotBuilder.sanitizeContent(assistantMessage.content).trim().toString()
            .takeIf { it.isNotEmpty() }
    }

    private fun setCopyState(newState: CopyState) {
        // Skips repeat states so the image is set only on a real change.
        if (copyState == newState) return
        copyState = newState
        copyButton.setImageResource(
            if (newState == CopyState.SUCCESS) {
                R.drawable.ic_perm_check
            } else {
                R.drawable.ic_work_message_copy
            }
        )
    }

    private fun setShareState(newState: ShareState) {
        if (shareState == newState) return
        shareState = newState
        // Loading state is shown through the helper on the share button, its icon and its progress
        // indicator.
        LoadingViewHelper.setLoading(
            isLoading = newState == ShareState.LOADING,
            clickTarget = shareButton,
            iconView = shareIcon,
            indicator = shareProgress
        )
    }

    private fun updateFeedbackButton(
        button: ImageView,
        selected: Boolean,
        normalIcon: Int,
        selectedIcon: Int,
        normalDescriptionRes: Int,
        selectedDescriptionRes: Int,
    ) {
        // Selected state, content description and state description change together, so
        // accessibility services report the same state that the icon shows.
        button.isSelected = selected
        button.contentDescription = itemView.context.getString(
            if (selected) selectedDescriptionRes else normalDescriptionRes
        )
        button.setImageResource(if (selected) selectedIcon else normalIcon)
        ViewCompat.setStateDescription(
            button,
            itemView.context.getString(
                if (selected) R.string.work_message_feedback_selected else R.string.work_message_feedback_unselected
            )
        )
    }

    enum class CopyState {
        IDLE,
        SUCCESS
    }

    enum class ShareState {
        IDLE,
        LOADING
    }
}
