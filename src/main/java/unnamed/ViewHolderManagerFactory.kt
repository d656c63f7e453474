/*
 * Builds a chat list's ViewHolderManager by mapping each chat item class to the creator that makes
 * its row, and hands the caller's callbacks to the creators that use them. Each create call makes
 * a new manager and a new expansion map. That map is shared only by the reasoning and tool-group
 * holders made from that manager. The tool-group holder also receives the manager itself, so its
 * nested rows go through the same registrations. collapsibleRow builds the full-width row
 * container that the inline creators fill.
 */
package unnamed

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.components.markdown.items.table.MdTableItem
import com.galnetra.work.aichat.components.markdown.items.text.MarkdownTextView
import com.galnetra.work.aichat.components.reasoning.ReasoningViewHolderFactory
import com.galnetra.work.aichat.components.tools.task.TaskCardItem
import com.galnetra.work.aichat.components.tools.toolgroup.ToolAggregateGroupViewHolder
import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.aichat.view.CollapsibleLayout
import com.galnetra.work.aichat.view.CotDetailRecyclerView
import com.galnetra.work.aichat.view.MaxHeightNestedScrollView

/**
 * The chat view-holder registry: which creator builds the row of each chat item class. Item
 * classes without an entry fall back to the manager's default creator. Reasoning and tool-group
 * rows ask [isActiveCotDetail] whether they are the item still running, and remember the user's
 * expand choice per item in one map shared by the whole list.
 */
object ViewHolderManagerFactory {

    /**
     * Every callback is optional, and each one is passed on as given, null included. Only
     * onLinkClick has no default, but it may still be null. Because each call builds its own
     * registry and expansion map, two lists built by separate calls never share expand state.
     */
    fun create(
        onLinkClick: ((String, ChatItem?) -> Unit)?,
        isActiveCotDetail: ((ChatItem2) -> Boolean)? = null,
        // Handed to the multi-channel sourcing previews: where each card's chosen channel is kept.
        sourcingChannelSelectionProvider: ((SourcingSelectionKey) -> String?)? = null,
        onSourcingChannelSelected: ((SourcingSelectionKey, String) -> Unit)? = null,
        // The answer toolbar's share and like/dislike.
        onShareClick: ((String, (Boolean) -> Unit) -> Unit)? = null,
        onFeedbackClick: ((MessageToolbarItem, com.galnetra.work.sdk.aichat.model.UserFeedback) -> Unit)? = null,
        // A widget's "send message" text, and a content slot's request (the reception card's "send message").
        onWidgetSendMessage: ((String) -> Unit)? = null,
        onSlotRequest: ((RpcResponder) -> Unit)? = null,
        // A sourcing card's "AI deal", the user's own message's copy / copy request id / retry, and an artifact
        // card's file tap, "show all", image thumbnail and image tap.
        onProductInquiryClick: ((ProductCardData) -> Unit)? = null,
        onSupplierInquiryClick: ((SupplierCard) -> Unit)? = null,
        onUserQueryCopy: ((String, String) -> Unit)? = null,
        onUserQueryRequestIdCopy: ((String) -> Unit)? = null,
        onUserQueryRetry: ((UserQuery) -> Unit)? = null,
        onArtifactTapped: ((ArtifactRef) -> Unit)? = null,
        onShowAllTapped: ((ArtifactCardItem) -> Unit)? = null,
        onArtifactThumbnail: ((ArtifactRef) -> MarkdownImageSource)? = null,
        onArtifactImageTapped: ((ArtifactRef, ArtifactCardItem) -> Unit)? = null,
    ): ViewHolderManager {
        // The manager is created first because the tool-group creator below captures it; that
        // creator reads it only later, when a row is built, so by then every class is already
        // registered.
        val manager = ViewHolderManager()
        // Holds one expand choice per String key for the life of this manager. The ReasoningItem
        // and ToolAggregateGroupItem holders both get this same instance.
        val expansionCache = mutableMapOf<String, Boolean>()
        // The user's own message gets three callbacks: copy the text, copy the request id, and
        // retry.
        manager.registerCreator(UserQuery::class.java, UserQueryViewHolderCreator(onUserQueryCopy, onUserQueryRequestIdCopy, onUserQueryRetry))
        // Markdown text and markdown tables get the same two-argument link handler, so a tapped
        // link reaches the caller together with its chat item.
        manager.registerCreator(MarkdownTextItem::class.java, MarkdownTextViewHolderCreator(onLinkClick))
        manager.registerCreator(MdTableItem::class.java, MarkdownTableCreator(onLinkClick))
        manager.registerCreator(MarkdownVideoItem::class.java, MarkdownVideoViewHolderCreator())
        manager.registerCreator(MathBlockItem::class.java, MathBlockViewHolderCreator())
        manager.registerCreator(CodeBlockChatItem::class.java, MarkdownCodeBlockViewHolderCreator())
        manager.registerCreator(WidgetChatItem::class.java, WidgetViewHolderCreator(onWidgetSendMessage, onLinkClick?.let { click -> { href: String -> click(href, null) } }))
        // ProcessSegmentItem rows come from ReasoningViewHolderFactory, while ReasoningItem rows
        // are built inline further down; the two classes do not share a creator.
        manager.registerCreator(ProcessSegmentItem::class.java, ReasoningViewHolderFactory(onLinkClick))
        manager.registerCreator(LoadingModel::class.java, LoadingDotsViewHolderCreator())
        manager.registerCreator(PlaceholderChatItem::class.java, ThinkingViewHolderCreator())
        manager.registerCreator(MessageToolbarItem::class.java, MessageToolbarViewHolderCreator(onShareClick, onFeedbackClick))
        // The artifact card receives all four artifact callbacks: file tap, show all, thumbnail
        // source and image tap.
        manager.registerCreator(ArtifactCardItem::class.java, ArtifactCardCreator(onArtifactTapped, onShowAllTapped, onArtifactThumbnail, onArtifactImageTapped))
        manager.registerCreator(ManageReceptionItem::class.java, DispatchViewHolderCreator(onSlotRequest))
        manager.registerCreator(TaskCardItem::class.java, AiChatTaskViewHolderCreator())
        manager.registerCreator(TaskListItem::class.java, TaskCollapsibleViewHolderCreator())
        manager.registerCreator(ToolLineItem::class.java, MarkdownToolLineCreator())
        // Both sourcing cards get the same selection provider and setter, so a card's chosen
        // channel is read from and written to the caller's store instead of being kept in the row.
        manager.registerCreator(MultiChannelProductCard::class.java, ProductPreviewHolderCreator(onProductInquiryClick, sourcingChannelSelectionProvider, onSourcingChannelSelected))
        manager.registerCreator(MultiChannelSupplierCard::class.java, MultiChannelSupplierViewHolderCreator(onSupplierInquiryClick, sourcingChannelSelectionProvider, onSourcingChannelSelected))
        // From here to TimeItem, every tool item creator is built without arguments, so none of
        // create's callbacks reach these rows.
        manager.registerCreator(AskUserItem::class.java, ToolItemViewHolderCreator())
        manager.registerCreator(PermissionItem::class.java, CollapsibleLayoutViewHolderCreator())
        manager.registerCreator(SessionsSpawnItem::class.java, CollapsibleViewHolderCreator())
        manager.registerCreator(CreateAgentItem::class.java, CreateAgentViewHolderCreator())
        manager.registerCreator(BashItem::class.java, BashViewHolderCreator())
        manager.registerCreator(FileGrepItem::class.java, CollapsibleLayoutCreator())
        manager.registerCreator(FileWriteItem::class.java, CollapsibleToolViewHolderCreator())
        manager.registerCreator(FileListItem::class.java, ArtifactViewHolderCreator())
        manager.registerCreator(WebFetchItem::class.java, WebFetchViewHolderCreator())
        manager.registerCreator(SeeImageItem::class.java, ToolCallViewHolderCreator())
        manager.registerCreator(ImageListItem::class.java, WorkAiChatViewHolderCreator())
        manager.registerCreator(SkillItem::class.java, AiChatToolViewHolderCreator())
        manager.registerCreator(McpCallItem::class.java, McpCallViewHolderCreator())
        manager.registerCreator(SessionRecallItem::class.java, CollapsibleItemViewHolderCreator())
        manager.registerCreator(MemoryGetItem::class.java, SectionViewHolderCreator())
        manager.registerCreator(MemorySearchItem::class.java, TrackedViewHolderCreator())
        manager.registerCreator(TimeItem::class.java, ToolProgressViewHolderCreator())
        // For these inline creators, parent is never used; pageInfo goes to the holder and context
        // builds the views.
        manager.registerCreator(MemoryDreamItem::class.java, object : ViewHolderCreator {
            override fun createViewHolder(context: Context, parent: ViewGroup, pageInfo: android.alibaba.support.analytics.PageTrackInfo) =
                MemoryDreamHolder(pageInfo, collapsibleRow(context))
        })
        // A reasoning row nests three views: a collapsible container, a scroll view inside it, and
        // the markdown text inside that.
        manager.registerCreator(ReasoningItem::class.java, object : ViewHolderCreator {
            override fun createViewHolder(context: Context, parent: ViewGroup, pageInfo: android.alibaba.support.analytics.PageTrackInfo): BindableViewHolder<*> {
                val collapsible = collapsibleRow(context)
                val textView = MarkdownTextView(context)
                val scrollView = MaxHeightNestedScrollView(context).apply {
                    // The text fills the scroll view's width and grows to its content height; the
                    // scroll view decides how much of it is visible.
                    addView(textView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                }
                // The scroll view, not the text, is the foldable part, so collapsing the row hides
                // the whole text area.
                collapsible.setCollapseContentView(scrollView)
                // The holder gets the shared expansion map and the isActiveCotDetail check, so it
                // can tell whether its item is still running and restore the user's earlier expand
                // choice.
                return ChatCollapsibleHolder(pageInfo, collapsible, scrollView, textView, onLinkClick, expansionCache, isActiveCotDetail)
            }
        })
        manager.registerCreator(ToolAggregateGroupItem::class.java, object : ViewHolderCreator {
            override fun createViewHolder(context: Context, parent: ViewGroup, pageInfo: android.alibaba.support.analytics.PageTrackInfo): BindableViewHolder<*> {
                val collapsible = collapsibleRow(context)
                // The group's own rows are built by this same registry.
                val detailList = CotDetailRecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }
                // The nested list is the foldable part of the group row.
                collapsible.setCollapseContentView(detailList)
                // The holder receives the manager that this creator is registered in, so the
                // group's detail rows are resolved through the same class-to-creator map. The
                // shared expansion map keeps group rows and reasoning rows in one store.
                return ToolAggregateGroupViewHolder(pageInfo, collapsible, detailList, manager, expansionCache, isActiveCotDetail)
            }
        })
        return manager
    }

    /**
     * Uses RecyclerView.LayoutParams because the result becomes a list item view: match-parent
     * width, with height taken from its content. Each call builds a new layout.
     */
    private fun collapsibleRow(context: Context): CollapsibleLayout = CollapsibleLayout(context).apply {
        layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
    }
}

/**
 * Whether [item] is a process item still at work — the one a thought-process list follows:
 * running reasoning, a running tool group or a running folded group. Finished copies made by
 * normalizeChatItem are no longer such items.
 */
fun isItemFinished(item: ChatItem2): Boolean = when (item) {
    is ReasoningItem -> item.running
    is ToolAggregateGroupItem -> item.running
    is GroupItem -> item.isRunning
    else -> false
}
