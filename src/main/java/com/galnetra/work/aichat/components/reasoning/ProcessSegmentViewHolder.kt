/*
 * Binds a reasoning segment to its view and, when the view asks, opens a bottom sheet listing the
 * segment's members. renderKey records which segment the holder last showed. Rebinding the same
 * segment passes the new member list into an open sheet. A different segment, or a recycle, stops
 * the sheet's live updates and forgets it. Opening the sheet reports an analytics event, and the
 * sheet's dismiss listener clears the reference only when it still points at that same sheet.
 */
package com.galnetra.work.aichat.components.reasoning

import android.alibaba.support.analytics.PageTrackInfo
import android.content.DialogInterface

import com.galnetra.work.aichat.components.tools.toolgroup.ThoughtProcessBottomSheet
import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter

import unnamed.BindableViewHolder
import unnamed.ProcessSegmentItem

internal class ProcessSegmentViewHolder(
    private val view: ProcessSegmentView,
    pageInfo: PageTrackInfo,
    private val onMarkdownLinkClick: ((link: String, item: ChatItem?) -> Unit)?,
) : BindableViewHolder<ProcessSegmentItem>(view, pageInfo) {
    /**
     * Sheet opened from this holder; null when none has been opened or after dismissSheet has
     * dropped it.
     */
    private var thoughtSheet: ThoughtProcessBottomSheet? = null
    /**
     * Key of the last bound segment; null before the first bind and after a recycle, so the next
     * bind is treated as a new segment.
     */
    private var renderKey: String? = null

    override fun onBind(model: ProcessSegmentItem) {
        // Same render key: keep an open sheet in sync instead of closing it.
        val sameRenderKey = renderKey == model.renderKey
        if (sameRenderKey) {
            thoughtSheet?.updateItems(model.memberList)
        } else {
            dismissSheet()
        }
        renderKey = model.renderKey

        // sameSegment tells the view whether this bind continues the segment already shown.
        view.bind(
            model = model,
            sameSegment = sameRenderKey,
            open = { showThoughtProcess(model) }
        )
    }

    override fun onRecycle() {
        dismissSheet()
        renderKey = null
        view.reset()
    }

    private fun showThoughtProcess(m: ProcessSegmentItem) {
        // Ignores a repeat tap while a sheet is already showing, so a second sheet and a second
        // analytics event are not produced.
        if (thoughtSheet?.isShowing == true) return
        RemoteEventReporter.reportThoughtProcessOpened(
            requestId = m.itemContext.requestId,
            messageId = m.itemContext.messageId,
            conversationId = m.itemContext.conversationId,
            thoughtCount = m.memberList.size
        )
        val sheet = ThoughtProcessBottomSheet(
            view.context,
            m.memberList,
            onMarkdownLinkClick,
            m
        ).also { s ->
            thoughtSheet = s
            // The listener captures this sheet so that onSheetDismissed can compare it with the
            // current reference.
            s.setOnDismissListener { onSheetDismissed(s, it) }
        }
        sheet.show()
    }

    private fun onSheetDismissed(sheet: ThoughtProcessBottomSheet, dialog: DialogInterface) {
        // Identity check: a late dismiss from a sheet that was already replaced must not clear the
        // reference to the newer sheet.
        if (thoughtSheet === sheet) thoughtSheet = null
    }

    private fun dismissSheet() {
        // Ends live updates and drops the reference, so later binds no longer push member lists to
        // this sheet.
        thoughtSheet?.finishLiveUpdates()
        thoughtSheet = null
    }
}
