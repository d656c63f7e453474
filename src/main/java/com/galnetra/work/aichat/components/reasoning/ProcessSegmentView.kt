/*
 * Renders one collapsible reasoning segment as a title row above a card whose scrollable stack
 * holds one member view per model item, followed by loading dots. Each bind either starts fresh at
 * the bottom for a new segment or captures the current viewport, so the position can be restored
 * after the next content layout. Member views are reused by key and reordered in place. A sticky
 * copy of the title for the member scrolled past the top is overlaid on the card. Segments that
 * hit the card's maximum height are remembered in the shared cache.
 */
package com.galnetra.work.aichat.components.reasoning

import android.content.Context
import android.graphics.Rect
import android.util.LruCache
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.bouncingdots.LoadingDotsView
import unnamed.Dimens
import unnamed.LoadingRingDrawable
import unnamed.ProcessPresentationFactory
import unnamed.ProcessSegmentItem
import unnamed.ReasoningItem
import unnamed.dpToPx
import unnamed.itemKey

/**
 * The cache is keyed by conversation id plus render key, and marks segments whose card has already
 * reached its maximum height. Later binds of the same open segment use it to start height-locked.
 */
internal class ProcessSegmentView(
    context: Context,
    private val maximumHeightCards: LruCache<String, Boolean>
) : LinearLayout(context) {
    private val inset = Dimens.contentInset
    private val gap = 8.dpToPx.toInt()
    private val headline = ProcessTitleView(context)
    /**
     * clipToOutline keeps the scrolling stack and the sticky title inside the outline of the ring
     * drawable.
     */
    private val card = FrameLayout(context).apply {
        background = LoadingRingDrawable(context)
        clipToOutline = true
    }
    private val scroll = ProcessScrollView(context)
    /**
     * The dots stay the last child of stack. Members are inserted before them, and removeViews(0,
     * childCount - 1) clears every member while keeping the dots.
     */
    private val loadingDots = LoadingDotsView(context).apply { visibility = View.GONE }
    private val stack = LinearLayout(context).apply {
        orientation = VERTICAL
        setPadding(inset, inset, inset, inset)
    }
    /**
     * INVISIBLE rather than GONE keeps the overlay measured and positioned. It repeats a member's
     * title, so it is hidden from accessibility.
     */
    private val sticky = ProcessTitleView(context).apply {
        visibility = View.INVISIBLE
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }
    private val expand = ImageView(context).apply {
        setImageResource(R.drawable.ic_content_expand)
        setColorFilter(ContextCompat.getColor(context, R.color.work_on_secondary))
        contentDescription = context.getString(R.string.work_thinking_process)
    }
    /**
     * Kept in the same order as the stack's children ahead of the dots. updateStickyHeader relies
     * on that top-to-bottom order.
     */
    private var members = emptyList<ProcessMemberView>()
    /**
     * The member whose title the sticky overlay currently shows. Clearing it forces a rebind on
     * the next sticky update.
     */
    private var pinned: ProcessMemberView? = null
    /**
     * Set by bind and consumed once by restoreViewport when the scroll content next lays out.
     */
    private var pendingViewport: Viewport? = null

    // Saved scroll state: the raw offset, whether the view followed the bottom, and anchor
    // ids paired with their tops relative to the visible area.
    data class Viewport(val offset: Int, val followsBottom: Boolean, val anchors: List<Pair<String, Int>>)

    init {
        orientation = VERTICAL
        setPadding(inset, gap, inset, gap)
        layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )

        addView(headline, LayoutParams(LayoutParams.MATCH_PARENT, Dimens.rowHeight))
        addView(
            card,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = gap
            }
        )
        card.addView(scroll, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        scroll.addView(stack, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        stack.addView(
            loadingDots,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = gap }
        )
        val stickyParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, Dimens.rowHeight).apply {
            marginStart = inset
            // The extra end margin keeps the sticky title clear of the expand icon at the top end.
            marginEnd = inset + Dimens.iconSize + gap
        }
        card.addView(sticky, stickyParams)
        card.addView(
            expand,
            FrameLayout.LayoutParams(Dimens.iconSize, Dimens.iconSize, android.view.Gravity.TOP or android.view.Gravity.END).apply {
                topMargin = gap
                marginEnd = gap
            }
        )

        /**
         * Restoring first means the sticky header is computed from the restored scroll position,
         * not the stale one.
         */
        scroll.onContentLayout = {
            restoreViewport()
            updateStickyHeader()
        }
        scroll.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ -> updateStickyHeader() })
    }

    private fun captureViewport(): Viewport {
        val offset = scroll.scrollY
        // Counts as following the bottom when within one gap of the limit and not being dragged.
        // For example, with a limit of 500 and an offset of 495, the remaining 5 is at most 8, so
        // this is true.
        val followsBottom =
            scroll.getScrollLimit() - offset <= gap && !scroll.touchActive
        if (followsBottom) return Viewport(offset, true, emptyList())
        // Only views whose bottom is below the offset are kept. A partly scrolled-off view yields
        // a negative relative top.
        val anchors = members.flatMap { member ->
            member.anchors.mapNotNull { (id, view) ->
                val frame = frameInStack(view)
                if (frame.bottom > offset) id to frame.top - offset else null
            }
        }
        return Viewport(offset, false, anchors)
    }

    private fun frameInStack(view: View): Rect = Rect(0, 0, view.width, view.height).also {
        stack.offsetDescendantRectToMyCoords(view, it)
    }

    private fun clearStickyHeader() {
        if (sticky.visibility == View.VISIBLE) {
            sticky.stop()
        }
        pinned = null
        sticky.visibility = View.INVISIBLE
        scroll.stickyBottom = 0
    }

    /**
     * For example, if an anchor was saved at relative top -20 and now sits at stack top 320, the
     * scroll goes to 340, clamped to the current limit. With no surviving anchor, the raw offset
     * is used.
     */
    private fun restoreViewport() {
        val viewport = pendingViewport ?: return
        pendingViewport = null
        if (viewport.followsBottom) {
            scroll.scrollTo(0, scroll.getScrollLimit())
            return
        }
        // If two members report the same id, toMap keeps the later view.
        val views = members.flatMap { it.anchors }.toMap()
        val y = viewport.anchors.firstNotNullOfOrNull { (id, top) ->
            views[id]?.let { frameInStack(it).top - top }
        } ?: viewport.offset
        scroll.scrollTo(0, y.coerceIn(0, scroll.getScrollLimit()))
    }

    private fun updateStickyHeader() {
        // Content that fits without scrolling never needs a sticky header.
        if (scroll.getScrollLimit() <= 0) {
            clearStickyHeader()
            return
        }
        val scrollY = scroll.scrollY
        val reference = scrollY + inset
        // The active member is the last one starting above the reference line. This assumes
        // members are ordered by top.
        val active = members.indexOfLast { it.top < reference }
        val current = members.getOrNull(active)
        val next = members.getOrNull(active + 1)
        val nextTop = next?.top ?: current?.bottom ?: 0
        // The header is pushed up as the next member arrives. With scrollY 150, inset 16,
        // rowHeight 40 and next top 200, the reference is 166 but y becomes 160, so translationY
        // is 10.
        val y = reference.coerceAtMost(nextTop - Dimens.rowHeight)
        // Hidden when no member is active, when the member is no taller than one row, or when the
        // header would sit at or above the member's own title.
        if (current == null || current.height <= Dimens.rowHeight || y <= current.top) {
            clearStickyHeader()
            return
        }
        if (pinned != current) {
            sticky.bind(current.presentation)
            pinned = current
        }
        val translationY = y - scrollY
        sticky.translationY = translationY.toFloat()
        sticky.visibility = View.VISIBLE
        // Tells the scroll view where the overlay ends.
        scroll.stickyBottom = translationY + Dimens.rowHeight
    }

    /**
     * When sameSegment is false, the view is wiped and set to follow the bottom. Otherwise the
     * viewport is captured only if none is already pending, so several binds before a layout keep
     * the earliest position.
     */
    fun bind(model: ProcessSegmentItem, sameSegment: Boolean, open: () -> Unit) {
        if (!sameSegment) {
            reset()
            pendingViewport = Viewport(0, true, emptyList())
        } else if (pendingViewport == null) {
            pendingViewport = captureViewport()
        }
        val contentKey = "${model.itemContext.conversationId}:${model.renderKey}"
        headline.bind(
            ProcessPresentationFactory.create(context, model.lastMember()).copy(
                trailingIconRes = if (model.closed) R.drawable.cot_tool_chevron_right else 0
            )
        )
        // Starts height-locked only for an open segment the cache has already marked.
        scroll.heightLocked = !model.closed && maximumHeightCards.get(contentKey) == true
        headline.setOnClickListener { open() }
        stack.setOnClickListener { open() }
        expand.setOnClickListener { open() }
        card.visibility = if (model.closed) View.GONE else View.VISIBLE
        loadingDots.visibility = if (!model.closed && model.showsLoadingDots) View.VISIBLE
        else View.GONE
        loadingDots.setAnimating(loadingDots.visibility == View.VISIBLE)
        // A closed segment shows only the headline, so its members and cached height state are
        // dropped.
        if (model.closed) {
            maximumHeightCards.remove(contentKey)
            scroll.onMaxHeightReached = null
            clearStickyHeader()
            stack.removeViews(0, stack.childCount - 1)
            members = emptyList()
            pendingViewport = null
            return
        }
        val previous = members.associateBy { it.key }
        // Views are reused by item key. The first member is told about the height lock, and the
        // final flag is true unless a non-bottom viewport is pending.
        val updated = model.memberList.mapIndexed { index, item ->
            val key = item.itemKey()
            val member = previous[key] ?: ProcessMemberView(context, key)
            val viewport = pendingViewport
            member.bind(item, scroll.heightLocked && index == 0, !(viewport != null && !viewport.followsBottom))
            member
        }
        // List equality on the view instances skips the detach and reinsert work when nothing
        // changed.
        if (updated != members) {
            members.filterNot { it in updated }.forEach { stack.removeView(it) }
            updated.forEachIndexed { index, member ->
                if (stack.indexOfChild(member) != index) {
                    // A member is only detached when stack is its current parent, then reinserted
                    // at its index.
                    member.parent?.let { if (it === stack) stack.removeView(member) }
                    stack.addView(member, index, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                }
                val params = member.layoutParams as LayoutParams
                // Only the first member has no top margin. The layout params are reassigned only
                // when the margin actually changes.
                val margin = if (index == 0) 0 else gap
                if (params.topMargin != margin) {
                    params.topMargin = margin
                    member.layoutParams = params
                }
            }
        }
        members = updated
        val liveCard = model.memberList.firstOrNull() as? ReasoningItem
        // Marks the segment in the cache and returns whether the first member was rebound as
        // locked. That happens only when the first item is a ReasoningItem that is no longer
        // running.
        scroll.onMaxHeightReached = {
            maximumHeightCards.put(contentKey, true)
            members.firstOrNull()?.let { member ->
                // Only a finished reasoning card is rebound once the limit is reached.
                val segment = liveCard?.takeUnless { it.running } ?: return@let false
                member.bind(segment, true)
                true
            } ?: false
        }
        // Forces the sticky title to rebind from the possibly changed member presentation.
        pinned = null
        scroll.requestLayout()
    }

    /**
     * Returns the view to an empty, unlocked state scrolled to the top, with shimmer and dot
     * animation stopped. bind calls it whenever the segment changes.
     */
    fun reset() {
        headline.stop()
        loadingDots.visibility = View.GONE
        loadingDots.setAnimating(false)
        clearStickyHeader()
        stack.removeViews(0, stack.childCount - 1)
        members = emptyList()
        pendingViewport = null
        scroll.onMaxHeightReached = null
        scroll.heightLocked = false
        scroll.scrollTo(0, 0)
    }
}
