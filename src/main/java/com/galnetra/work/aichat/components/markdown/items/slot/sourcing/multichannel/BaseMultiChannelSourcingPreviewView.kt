/*
 * Inflates a preview panel with a query title, a channel tab row, a card container and a view-more
 * button, and leaves building and filling the cards to subclasses. bind stores the item and page
 * info and restores the selected channel key from selectedChannelProvider. It then builds the card
 * slots, binds the tabs and fills the cards for the selected channel. Tab clicks come back from
 * SourcingChannelTabsView into onChannelSelected, which reports the choice, rebinds if the channel
 * changed, and tracks the click. View more queues a payload in SourcingListPayloadStore and opens
 * SourcingListActivity with the returned token.
 */
package com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.list.SourcingListActivity
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.list.SourcingListPayloadStore
import kotlin.math.max
import unnamed.AccioTracker
import unnamed.BaseCard
import unnamed.ColorResolver
import unnamed.FontManager
import unnamed.SourcingPayloadKey
import unnamed.SourcingSelectionKey
import unnamed.setOnSafeClickListener

/**
 * 視圖層基類：預覽面板骨架（query 標題、平台 tab、產品卡容器、view more）抽象至此，
 * 至父類一次寫完，產品／供應商預覽各作為子類僅負責各自特有的「卡片構建」。
 */
abstract class BaseMultiChannelSourcingPreviewView(context: Context) : LinearLayout(context) {

    /** 當前所綁定之卡片資料（view more 時引用）。 */
    var currentItem: BaseCard? = null
    /** 當前所綁定之頁面埋點資訊。 */
    var currentPageInfo: PageTrackInfo? = null

    /** 選取狀態之外部提供者（依 [SourcingSelectionKey] 取回已選平台鍵）。 */
    var selectedChannelProvider: ((SourcingSelectionKey) -> String?)? = null
    /** 使用者切換平台之回呼，附 [SourcingSelectionKey] 與所選平台鍵。 */
    var onChannelSelectionChanged: ((SourcingSelectionKey, String) -> Unit)? = null

    val queryTitle: TextView
    val tabRecycler: SourcingChannelTabsView
    val cardContainer: LinearLayout
    val viewMore: TextView

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.layout_multi_channel_sourcing_preview, this, true)

        // Each lookup relies on the inflated layout having this id, so a missing view throws
        // during construction.
        queryTitle = findViewById(R.id.query_title)!!
        queryTitle.typeface = FontManager.getBoldTypeface()

        tabRecycler = findViewById(R.id.tab_recycler)!!
        // Tab clicks are sent to onChannelSelected, which validates them, so the tab view itself
        // only reports keys.
        tabRecycler.onChannelSelected = { onChannelSelected(it) }

        cardContainer = findViewById(R.id.card_container)!!

        viewMore = findViewById(R.id.view_more)!!
        viewMore.typeface = FontManager.getBoldTypeface()
        // The border is a 1dp accio_on_primary stroke with the s5 corner radius, built in code
        // rather than taken from the layout.
        viewMore.background = GradientDrawable().apply {
            setStroke(
                ColorResolver.dpToPx(1).toInt(),
                ContextCompat.getColor(context, R.color.accio_on_primary),
            )
            cornerRadius = resources.getDimensionPixelOffset(R.dimen.dimen_standard_s5).toFloat()
        }
        viewMore.setOnSafeClickListener { onViewMoreClick() }
    }

    /**
     * 綁定資料：設定 query、確保卡片結構僅構建一次、同步平台 tab 與當前平台。
     */
    fun bind(item: BaseCard, pageInfo: PageTrackInfo) {
        // These are stored first because the click handlers, conversationId, requestId and
        // fromPage read them later.
        currentItem = item
        currentPageInfo = pageInfo

        // 由外部提供者取回已選平台鍵
        item.selectionKey?.let { item.selectedChannelKey = selectedChannelProvider?.invoke(it) }

        queryTitle.text = item.query
        // An empty query hides the title completely, with no blank line left in its place.
        queryTitle.visibility = if (item.query.isEmpty()) GONE else VISIBLE

        // Order matters: slots must exist before bindSelectedChannel fills them, and tabs are
        // bound after the provider's key has been written into the item.
        buildCardSlotsOnce()
        bindTabs(item)
        bindSelectedChannel()
    }

    /**
     * 確保卡片容器已構建一次；內容由 [bindSelectedChannel] 填充。
     */
    abstract fun buildCardSlotsOnce()

    /** 同步至「當前已選平台」的卡片內容。 */
    abstract fun bindSelectedChannel()

    /** 是否為產品預覽（供埋點）。 */
    abstract val isProduct: Boolean

    /** view more 文字之 string resource id。 */
    @StringRes
    abstract fun viewMoreTextRes(): Int

    /** 預覽卡片上限。 */
    abstract fun previewLimit(): Int

    private fun bindTabs(item: BaseCard) {
        // Passes the selected channel's key alias so the matching tab is highlighted; with no
        // selected channel, no tab is highlighted.
        tabRecycler.bind(item.channels, item.selectedChannel?.channelKeyAlias)
    }

    /**
     * 切換平台：驗證串流狀態與平台 → 通知選取變更 → 平台有變時重整 → 上報埋點。
     */
    private fun onChannelSelected(channelKey: String) {
        val item = currentItem ?: return
        // Clicks are ignored while the item is streaming and for keys not among the item's
        // channels, so a stale tab position does nothing.
        if (item.itemContext.isStreaming) return
        if (item.channels.none { it.channelKeyAlias == channelKey }) return

        // Captured before selectChannel so tracking reports the previous channel, sent as an empty
        // string when none was selected.
        val fromChannelId = item.selectedChannel?.channelKeyAlias

        // 無 selectionKey 時不回呼
        item.selectionKey?.let { onChannelSelectionChanged?.invoke(it, channelKey) }

        // 點當前平台不重整；否則重整
        if (fromChannelId != channelKey) {
            // The item is updated before rebinding so bindTabs and bindSelectedChannel read the
            // new selection.
            item.selectChannel(channelKey)
            bindTabs(item)
            bindSelectedChannel()
        }

        // Tracking runs even when the current tab is tapped again and nothing is redrawn.
        AccioTracker.trackProductTabClick(
            isProduct, channelKey, fromChannelId ?: "", item.itemContext.requestId, item.itemContext.conversationId,
        )
    }

    private fun onViewMoreClick() {
        val item = currentItem ?: return
        val ic = item.itemContext
        // No navigation happens while streaming or when no channel is selected.
        if (ic.isStreaming) return
        val channel = item.selectedChannel ?: return
        val requestKey = SourcingPayloadKey(
            item.scenario.wireValue, item.query, item.channels,
            channel.channelKeyAlias, ic.requestId, ic.conversationId,
        )
        val linkType = SourcingListActivity.linkTypeForConversation(ic.conversationId)
        // 將列表頁資料存入 store，取得 token
        val store = SourcingListPayloadStore.instance
        // A null token ends the click with no navigation and no tracking.
        val token = store.enqueue(requestKey) ?: return
        // If starting the activity throws, the token is passed to retireToken before the exception
        // is rethrown, so the queued entry is not left behind.
        try {
            context.startActivity(
                SourcingListActivity.buildViewMoreIntent(
                    context, requestKey.scenario, token, linkType,
                ),
            )
        } catch (t: Throwable) {
            store.retireToken(token)
            throw t
        }
        // Reached only after startActivity returns normally.
        AccioTracker.trackViewMoreClick(
            isProduct, item.query, channel.channelKeyAlias, ic.requestId, ic.conversationId,
        )
    }

    /**
     * Both return an empty string when no item is bound.
     */
    fun conversationId(): String = currentItem?.itemContext?.conversationId ?: ""
    fun requestId(): String = currentItem?.itemContext?.requestId ?: ""

    /** 平台總數或可用卡片數超過上限時顯示 view more。 */
    fun updateFooter(channel: SourcingChannelResult, availableCount: Int) {
        // Uses whichever count is larger, for example totalCount 12 with 5 cards and a limit of 6
        // gives 12, so the button shows. With 3 and 6 the result is 6, which does not exceed 6, so
        // the button is hidden.
        val truncationTotal = max(channel.totalCount, availableCount)
        viewMore.visibility = if (truncationTotal > previewLimit()) VISIBLE else GONE
        viewMore.text = resources.getString(viewMoreTextRes())
    }

    /**
     * Falls back to a fixed page name when no page info is bound.
     */
    fun fromPage(): String = currentPageInfo?.pageName ?: "work_sourcing_slot"
}
