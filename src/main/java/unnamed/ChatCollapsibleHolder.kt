/*
 * Binds one reasoning item into a collapsible section whose markdown text sits in a height-limited
 * scroll view. While the item is running and the section is expanded, every layout change of the
 * scroll view or the text pins the scroll to the bottom, so new text stays in view. Expansion
 * state is kept per stableKey in the shared expansionCache, so a rebind restores what the user
 * chose. With nothing cached, a section starts expanded only while it is active, and the title
 * shimmers during that time.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import com.galnetra.work.aichat.components.markdown.items.text.MarkdownTextView
import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.aichat.view.CollapsibleLayout
import com.galnetra.work.aichat.view.MaxHeightNestedScrollView

class ChatCollapsibleHolder(
    pageInfo: PageTrackInfo,
    private val collapsible: CollapsibleLayout,
    private val scrollView: MaxHeightNestedScrollView,
    private val textView: MarkdownTextView,
    private val onMarkdownLinkClick: ((String, ChatItem?) -> Unit)?,
    private val expansionCache: MutableMap<String, Boolean>,
    private val isActiveCotDetail: ((ChatListItem) -> Boolean)?,
) : BindableViewHolder<ReasoningItem>(collapsible, pageInfo) {

    /**
     * Key of the bound item. It is null after onRecycle, which makes the deferred scroll and the
     * expand listener skip stale work.
     */
    private var currentId: String? = null
    private var isRunning = false

    init {
        textView.onLinkClickListener = { _, url ->
            onMarkdownLinkClick?.invoke(url, model)
        }
        scrollView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            scrollToBottom()
        }
        textView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            scrollToBottom()
        }
    }

    override fun onBind(model: ReasoningItem) {
        val isSameItem = currentId == model.stableKey
        if (!isSameItem) {
            // The scroll resets only when a different item is bound, so repeated binds of the same
            // running item keep their position.
            scrollView.scrollTo(0, 0)
        }
        currentId = model.stableKey
        isRunning = model.running
        textView.setMarkdownText(model.renderedText)
        collapsible.setTitle(
            ToolLabelFormatter.reasoningLabel(
                collapsible.context,
                model.running,
            )
        )
        // The item must be running. With no callback, every running item counts as active.
        val isActive = model.running && (isActiveCotDetail == null || isActiveCotDetail.invoke(model))
        if (isActive) {
            collapsible.titleView.startShimmer()
        } else {
            collapsible.titleView.stopShimmer()
        }
        // The listener is detached first so that the programmatic setExpanded below does not write
        // the restored state back into the cache.
        collapsible.onExpandStateChangeListener = null
        val expanded = expansionCache[model.stableKey] ?: isActive
        collapsible.setExpanded(expanded, false)
        scrollView.setRunningBorder(isRunning && expanded)
        collapsible.onExpandStateChangeListener = { _, isExpanded ->
            currentId?.let { expansionCache[it] = isExpanded }
            scrollView.setRunningBorder(isRunning && isExpanded)
        }
        val boundKey = model.stableKey
        // Only scroll if the holder still shows the same item after layout.
        textView.post {
            if (currentId == boundKey) {
                scrollToBottom()
            }
        }
    }

    override fun onRecycle() {
        currentId = null
        isRunning = false
        collapsible.titleView.stopShimmer()
        collapsible.onExpandStateChangeListener = null
        scrollView.setRunningBorder(false)
        scrollView.scrollTo(0, 0)
    }

    fun scrollToBottom() {
        if (!isRunning || !collapsible.isExpanded) {
            return
        }
        // Example: text of 900 px plus padding of 8 and 8 in a 400 px view gives 916 - 400 = 516.
        // Content shorter than the view is clamped to 0.
        val contentHeight = textView.height +
            scrollView.paddingTop +
            scrollView.paddingBottom
        val maxScroll = (contentHeight - scrollView.height).coerceAtLeast(0)
        scrollView.scrollTo(0, maxScroll)
    }
}
