/*
 * Shows a list of chat items in a bottom sheet dialog whose collapsed peek height follows the
 * measured height of its RecyclerView content. The init block inflates the layout, sets padding
 * and inset handling, builds a ChatItemAdapter whose view holders ask whether an item is the
 * current active one, loads the items, and then configures drag behavior. updateItems takes the
 * active item to be the last item for which isItemFinished returns true, and rebinds only the rows
 * whose render key matches the old or new active item. Navigation bar height is shared state: it
 * is read at construction, updated by the insets listener, and used for both the bottom padding
 * and the peek-height calculation. Link clicks dismiss the sheet before forwarding, and use
 * fallbackContextItem when the clicked item has no conversation id.
 */
package com.galnetra.work.aichat.components.tools.toolgroup

import android.alibaba.support.analytics.UTPageTrackInfo
import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.aichat.view.ChatLinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import unnamed.ChatItem2
import unnamed.ChatItemAdapter
import unnamed.SheetHeightCalculator
import unnamed.SourcingSelectionKey
import unnamed.ViewHolderManagerFactory
import unnamed.isItemFinished
import unnamed.normalizeChatItem

/**
 * Thought process detail bottom sheet.
 * Shows all streamed reasoning/tool items in a drag-to-dismiss bottom sheet.
 */
internal class ThoughtProcessBottomSheet(
    context: Context,
    items: List<ChatItem2>,
    private val onMarkdownLinkClick: ((String, ChatItem?) -> Unit)?,
    private val fallbackContextItem: ChatItem,
    private val sourcingChannelSelectionProvider: ((SourcingSelectionKey) -> String?)? = null,
    private val onSourcingChannelSelected: ((SourcingSelectionKey, String) -> Unit)? = null,
) : BottomSheetDialog(context, R.style.BottomSheetDialogTheme) {

    /**
     * Sizes in dp, converted to pixels by multiplying by display density and truncating, so
     * density 2.0 gives a 112 px header.
     */
    companion object {
        private const val HEADER_HEIGHT_DP = 56
        private const val CONTENT_TOP_PADDING_DP = 12
        private const val BOTTOM_PADDING_DP = 24
    }

    /**
     * Bottom navigation bar inset in pixels; it starts at 0 and is overwritten only when the
     * insets listener sees a different value.
     */
    private var navigationBarHeight = 0
    private val adapter: ChatItemAdapter
    /**
     * Compared by identity in isActiveCotDetail, so an equal but newly created item object does
     * not count as active.
     */
    private var activeItem: ChatItem2? = null

    init {
        setContentView(R.layout.dialog_thought_process)

        findViewById<View>(R.id.thought_process_close)?.setOnClickListener { dismiss() }

        // The !! makes construction throw if the layout lacks recycler_view.
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)!!.apply {
            setTag(
                R.id.tag_cot_horizontal_inset,
                context.resources.getDimensionPixelOffset(R.dimen.work_aichat_cot_sheet_horizontal_margin),
            )
            layoutManager = ChatLinearLayoutManager(context)
        }
        // Read before the padding is set so that the initial bottom padding already includes it;
        // the listener below corrects it once real insets arrive.
        navigationBarHeight = getNavigationBarHeight()
        updateRecyclerBottomPadding(recyclerView)
        setupRecyclerInsets(recyclerView)

        val pageTrackInfo = UTPageTrackInfo("ThoughtProcessDetail")
        // A null callback leaves onLinkClick null; otherwise every click is routed through
        // handleMarkdownLinkClick.
        val onLinkClick = onMarkdownLinkClick?.let { callback ->
            { url: String, item: ChatItem? -> handleMarkdownLinkClick(callback, url, item) }
        }
        // The isActiveCotDetail lambda reads activeItem at call time, so later updateItems calls
        // change what the view holders see without rebuilding the factory.
        adapter = ChatItemAdapter(
            pageTrackInfo,
            ViewHolderManagerFactory.create(
                onLinkClick,
                isActiveCotDetail = { item -> item === activeItem },
                sourcingChannelSelectionProvider = sourcingChannelSelectionProvider,
                onSourcingChannelSelected = onSourcingChannelSelected,
            ),
        )
        updateItems(items)
        recyclerView.adapter = adapter
        setupDragBehavior(recyclerView)
    }

    /**
     * Does nothing unless an item is active; otherwise it resubmits normalized copies of the
     * current items, and updateItems then recomputes the active item from those copies.
     */
    internal fun finishLiveUpdates() {
        if (activeItem != null) {
            updateItems(adapter.items.map(::normalizeChatItem))
        }
    }

    internal fun updateItems(items: List<ChatItem2>) {
        val oldActiveItem = activeItem as? ChatItem
        // Becomes null when the list is empty or no item is finished.
        activeItem = items.lastOrNull { item -> isItemFinished(item) }
        val newActiveItem = activeItem as? ChatItem
        adapter.setItems(items)
        // Example: the active render key moves from "a" to "b", so the rows keyed "a" and "b" are
        // notified and the rest rely on setItems; equal keys or two nulls skip this loop, and
        // non-ChatItem rows are never notified here.
        if (oldActiveItem?.renderKey != newActiveItem?.renderKey) {
            items.forEachIndexed { index, item ->
                val key = (item as? ChatItem)?.renderKey ?: return@forEachIndexed
                if (key == oldActiveItem?.renderKey || key == newActiveItem?.renderKey) {
                    adapter.notifyItemChanged(index)
                }
            }
        }
    }

    /**
     * On API 30+ the inset comes from the decor view, which is null before the window is attached;
     * the fallback is the system navigation_bar_height dimension, or 0 when that resource is
     * absent.
     */
    private fun getNavigationBarHeight(): Int {
        // API 30+：用 windowInsets
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val insets = window?.decorView?.rootWindowInsets
                ?.getInsets(WindowInsets.Type.navigationBars())
            if (insets != null) return insets.bottom
        }

        // 取不到时从系统资源拿
        val resId = context.resources.getIdentifier(
            "navigation_bar_height",
            "dimen",
            "android"
        )
        return if (resId > 0) context.resources.getDimensionPixelSize(resId) else 0
    }

    /**
     * Returns the sheet height in pixels for the current content: container height falls back to
     * screen height when the container is missing or not yet laid out (height 0), and the top
     * padding is added to the scroll range before it is passed to SheetHeightCalculator.
     */
    private fun calculateContentHeight(recyclerView: RecyclerView): Int {
        val density = context.resources.displayMetrics.density
        val headerHeight = (HEADER_HEIGHT_DP * density).toInt()

        val containerHeight = findViewById<View>(R.id.thought_process_container)?.let { container ->
            container.height.takeIf { it > 0 } ?: context.resources.displayMetrics.heightPixels
        } ?: context.resources.displayMetrics.heightPixels

        // Full scrollable content height of the RecyclerView.
        val fullContentHeight = recyclerView.computeVerticalScrollRange()

        val topPadding = (CONTENT_TOP_PADDING_DP * density).toInt()
        val bottomPadding = (BOTTOM_PADDING_DP * density).toInt()

        return SheetHeightCalculator.calculateSheetHeight(
            screenHeight = containerHeight,
            recyclerContentHeight = fullContentHeight + topPadding,
            headerHeight = headerHeight,
            bottomPadding = bottomPadding,
            navigationBarHeight = navigationBarHeight,
        )
    }

    private fun refreshPeekHeightIfCollapsed(recyclerView: RecyclerView) {
        val container = findViewById<View>(R.id.thought_process_container)
        // The bottom sheet is the container's parent; nothing happens if that parent is not a
        // View.
        val bottomSheet = container?.parent as? View ?: return
        val behavior = BottomSheetBehavior.from(bottomSheet)
        if (behavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
            // Posted so the height is measured after the pending layout pass.
            recyclerView.post {
                behavior.peekHeight = calculateContentHeight(recyclerView)
            }
        }
    }

    /**
     * The sheet is stretched to MATCH_PARENT with fit-to-contents, dragging and hiding enabled; a
     * first posted pass sets the peek height and collapses the sheet, and later layout changes
     * recompute the peek height only while the sheet stays collapsed.
     */
    private fun setupDragBehavior(recyclerView: RecyclerView) {
        findViewById<View>(R.id.thought_process_container)
            ?.parent
            ?.let { it as? View }
            ?.let { bottomSheet ->
                bottomSheet.layoutParams = bottomSheet.layoutParams.apply {
                    height = ViewGroup.LayoutParams.MATCH_PARENT
                }

                val behavior = BottomSheetBehavior.from(bottomSheet).apply {
                    isFitToContents = true
                    isDraggable = true
                    isHideable = true
                }

                // Keep collapsed peek height aligned with current content height.
                // Re-apply once after adapter/data is laid out.
                recyclerView.post {
                    behavior.peekHeight = calculateContentHeight(recyclerView)
                    behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }

                recyclerView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                    if (behavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                        recyclerView.post {
                            val newHeight = calculateContentHeight(recyclerView)
                            // Skipping an unchanged value avoids reassigning the peek height on
                            // every layout pass.
                            if (newHeight != behavior.peekHeight) {
                                behavior.peekHeight = newHeight
                            }
                        }
                    }
                }
            }
    }

    /**
     * Reacts only when the bottom navigation inset changes, then updates the padding and the
     * collapsed peek height; the insets are returned unconsumed so they still reach other views.
     */
    private fun setupRecyclerInsets(recyclerView: RecyclerView) {
        ViewCompat.setOnApplyWindowInsetsListener(recyclerView) { view, insets ->
            val newInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            if (newInset != navigationBarHeight) {
                navigationBarHeight = newInset
                val recycler = view as RecyclerView
                updateRecyclerBottomPadding(recycler)
                refreshPeekHeightIfCollapsed(recycler)
            }
            insets
        }
        // Triggers an insets dispatch so the listener runs with current values.
        ViewCompat.requestApplyInsets(recyclerView)
    }

    /**
     * Left and right padding are kept, top is replaced with a fixed value, and the bottom adds the
     * navigation bar; for example, density 3 with a 60 px bar gives 36 px top and 132 px bottom.
     */
    private fun updateRecyclerBottomPadding(recyclerView: RecyclerView) {
        val density = context.resources.displayMetrics.density
        val bottomPadding = (BOTTOM_PADDING_DP * density).toInt()
        val topPadding = (CONTENT_TOP_PADDING_DP * density).toInt()
        recyclerView.setPadding(
            recyclerView.paddingLeft,
            topPadding,
            recyclerView.paddingRight,
            bottomPadding + navigationBarHeight,
        )
    }

    private fun handleMarkdownLinkClick(callback: (String, ChatItem?) -> Unit, url: String, item: ChatItem?) {
        // A null item or a blank conversation id falls back to the sheet's own context item.
        val resolvedItem = if (item == null || item.itemContext.conversationId.isBlank()) {
            fallbackContextItem
        } else {
            item
        }
        // Dismisses before invoking the callback, so the callback runs after the sheet has been
        // asked to close.
        dismiss()
        callback(url, resolvedItem)
    }
}
