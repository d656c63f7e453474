package com.galnetra.work.aichat.components.tools.askuser

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.galnetra.work.aichat.view.CollapsibleLayout
import unnamed.AskUserItem
import unnamed.AskUserViewHolder

/**
 * The ask-user card shown in the composer's place: the open question of the conversation, in
 * chat mode (one question, quick replies or a reply box) or form mode (several questions), with
 * its countdown bar. Answering, skipping or the countdown running out removes the request.
 */
class AskUserFloatPanel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    private val holder = AskUserViewHolder(PageTrackInfo("aiChat"), CollapsibleLayout(context))
    private var onDismiss: (() -> Unit)? = null

    init {
        addView(holder.contentView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setOnDismiss(listener: () -> Unit) {
        onDismiss = listener
    }

    fun bind(item: AskUserItem) {
        stopCountdown()
        holder.model = item
        if (item.mode == "chat") holder.bindChat(item) else holder.bindForm(item)
        holder.startCountdown(item)
    }

    fun stopCountdown() {
        holder.cancelCountdown()
    }

    override fun onDetachedFromWindow() {
        stopCountdown()
        super.onDetachedFromWindow()
    }
}
