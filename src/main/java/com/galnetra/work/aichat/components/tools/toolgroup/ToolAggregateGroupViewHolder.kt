/*
 * Binds a tool aggregate group to a collapsible header with an inner RecyclerView of its tool
 * items. onBind first computes the expansion key, the running row index and the per-row titles,
 * and then resubmits the inner items and notifies rows whose title or running state changed. The
 * inner adapter's onViewBound hook reads those stored fields, so they must be set before setItems.
 * Expansion choices persist in the shared expansionCache under conversation id plus stable key;
 * the expand listener is detached before the state is restored and reattached afterward. onRecycle
 * stops the shimmer, removes the listener and clears the key.
 */
package com.galnetra.work.aichat.components.tools.toolgroup

import android.alibaba.support.analytics.PageTrackInfo
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.work.aichat.view.CollapsibleLayout
import com.galnetra.work.aichat.view.CotDetailRecyclerView
import unnamed.AnalyticsReporter
import unnamed.BindableViewHolder
import unnamed.ChatItem2
import unnamed.ChatItemAdapter
import unnamed.ReasoningItem
import unnamed.ToolAggregateGroupItem
import unnamed.ToolLabelFormatter
import unnamed.ViewHolderManager

/**
 * Dedicated ViewHolder for ToolAggregateGroupItem.
 *
 * Renders a collapsible layout with an inner RecyclerView
 * for the contained individual tool calls/responses.
 */
internal class ToolAggregateGroupViewHolder(
    pageTrackInfo: PageTrackInfo,
    private val collapsible: CollapsibleLayout,
    private val detailRecyclerView: CotDetailRecyclerView,
    viewHolderManager: ViewHolderManager,
    private val expansionCache: MutableMap<String, Boolean>,
    private val isActiveCotDetail: ((ChatItem2) -> Boolean)?,
) : BindableViewHolder<ToolAggregateGroupItem>(collapsible, pageTrackInfo) {

    /**
     * Cache key in the form "conversationId:stableKey"; cleared to empty on recycle.
     */
    private var expansionKey: String = ""
    /**
     * Index of the inner row that shimmers, or -1 when the group is not running.
     */
    private var runningIndex: Int = -1
    /**
     * One title per tool item; null where the detail call index or the call it points to is
     * missing.
     */
    private var titles: List<String?> = emptyList()

    private val innerAdapter = ChatItemAdapter(
        pageTrackInfo = pageTrackInfo,
        viewHolderManager = viewHolderManager,
        onViewBound = { viewHolder, item ->
            applyAggregateDetailPresentation(viewHolder, item)
        },
    )

    init {
        detailRecyclerView.adapter = innerAdapter
    }

    override fun onBind(model: ToolAggregateGroupItem) {
        expansionKey = "${model.itemContext.conversationId}:${model.stableKey}"
        val previousRunningIndex = runningIndex
        val previousTitles = titles
        // Example: running with activeDetailIndex 2 gives 2; not running gives -1.
        runningIndex = model.activeDetailIndex.takeIf { model.running } ?: -1
        // Row index maps through detailCallIndexes into calls, so row 0 with detailCallIndexes[0]
        // = 3 is described by calls[3].
        titles = model.toolItems.indices.map { index ->
            val callIndex = model.detailCallIndexes.getOrNull(index) ?: return@map null
            val call = model.calls.getOrNull(callIndex) ?: return@map null
            ToolLabelFormatter.describeCall(
                collapsible.context,
                call,
                processEnded = !model.running,
            )
        }

        innerAdapter.setItems(model.toolItems)
        // Example: the running row moves from 1 to 2, so rows 1 and 2 are notified; a row is also
        // notified when its title differs from the previous bind, and all other rows rely on
        // setItems alone.
        model.toolItems.indices.forEach { index ->
            val titleChanged = previousTitles.getOrNull(index) != titles[index]
            val runningChanged = previousRunningIndex != runningIndex &&
                (index == previousRunningIndex || index == runningIndex)
            if (titleChanged || runningChanged) {
                innerAdapter.notifyItemChanged(index)
            }
        }

        // Prefers the last unfinished call's name, then the first tool name; an empty result
        // clears the icon to 0.
        val primaryTool = model.findLastUnfinishedCall()?.name
            ?: model.toolNames.firstOrNull()
            ?: ""
        collapsible.setIconRes(
            primaryTool.takeIf(String::isNotEmpty)?.let(ToolLabelFormatter::toolIconRes) ?: 0,
        )

        // Without an isActiveCotDetail predicate, any running group draws the border.
        val shouldDrawRunningBorder = model.running &&
            (isActiveCotDetail == null || isActiveCotDetail.invoke(model))

        // While running with no tool name, the generic thinking string replaces the described
        // calls.
        collapsible.title = if (model.running && primaryTool.isEmpty()) {
            collapsible.context.getString(R.string.work_thinking)
        } else {
            ToolLabelFormatter.describeCalls(
                collapsible.context,
                model.toolNames,
                model.calls,
                model.running,
                model.lastToolArgs,
            )
        }

        // Apply shimmer for running state
        val titleView = collapsible.titleView
        if (shouldDrawRunningBorder) titleView.startShimmer() else titleView.stopShimmer()
        detailRecyclerView.setRunningBorder(shouldDrawRunningBorder)

        // Set expandable state then read it for expand state
        val expandable = model.toolItems.isNotEmpty()
        // Cleared first so that changing expandability and expansion does not fire the previous
        // binding's listener.
        collapsible.setOnExpandStateChangeListener(null)
        collapsible.isExpandable = expandable

        // Without a cached choice, a running group starts expanded.
        val expanded = if (expandable) expansionCache[expansionKey] ?: shouldDrawRunningBorder else false
        collapsible.setExpanded(expanded, false)

        // Listeners must be set AFTER setExpanded to avoid triggering during state restoration
        if (expandable) {
            collapsible.setOnExpandStateChangeListener { _, isExpanded ->
                expansionCache[expansionKey] = isExpanded
                AnalyticsReporter.reportToolAggregate(
                    conversationId = model.itemContext.conversationId,
                    expanded = isExpanded,
                    toolCount = model.toolItems.size,
                    groupClosed = !model.running,
                )
            }
        }
    }

    override fun onRecycle() {
        collapsible.titleView.stopShimmer()
        collapsible.setOnExpandStateChangeListener(null)
        detailRecyclerView.setRunningBorder(false)
        expansionKey = ""
    }

    /**
     * Runs on every inner row bind: it zeroes the margins and returns early for rows that are not
     * CollapsibleLayout. Reasoning rows are expandable and expanded; other rows take their title
     * from titles and shimmer only at runningIndex.
     */
    private fun applyAggregateDetailPresentation(viewHolder: BindableViewHolder<ChatItem2>, item: ChatItem2) {
        (viewHolder.itemView.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(0, 0, 0, 0)
        val detailLayout = viewHolder.itemView as? CollapsibleLayout ?: return
        val isReasoningItem = item is ReasoningItem
        // Height animation is enabled only when an active-detail predicate was supplied.
        detailLayout.animatesContentHeight = isActiveCotDetail != null
        detailLayout.applyAggregateDetailPresentation(
            expandable = isReasoningItem,
            expanded = isReasoningItem,
        )
        if (!isReasoningItem) {
            // Falls back to an identity search of the adapter's items when the holder has no
            // binding position yet; -1 there matches no title and no shimmer.
            val currentTitleIndex = viewHolder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                ?: innerAdapter.items.indexOfFirst { it === item }
            titles.getOrNull(currentTitleIndex)?.let { detailLayout.title = it }
            if (currentTitleIndex >= 0 && currentTitleIndex == runningIndex) {
                detailLayout.titleView.startShimmer()
            } else {
                detailLayout.titleView.stopShimmer()
            }
        }
    }
}
