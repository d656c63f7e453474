/*
 * Starts either from a stored payload via restoreFromPayload or from a find-similar request via
 * startFindSimilar; the started flag lets only the first call of either count. Both paths end in
 * showChannels, which builds one ChannelPage per channel keyed by channelKeyAlias and picks the
 * selected key. loadNextPage appends to the selected page's products or suppliers. Every change
 * goes through publish, which rebuilds the UI model from the selected page alone. LiveData is set
 * through .value, so these methods must run on the main thread.
 */
package com.galnetra.work.aichat.components.markdown.items.slot.sourcing.list

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingChannelContent
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingChannelResult
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingScenario
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.session.AccioWorkServices
import kotlinx.coroutines.launch
import unnamed.MultiChannelSourcingSlotItem
import unnamed.ProductCardData
import unnamed.SourcingFindSimilarInput
import unnamed.SourcingListUiModel
import unnamed.SourcingPreferencesModel
import unnamed.SourcingResponseParser
import unnamed.SourcingSearchPageInput
import unnamed.SupplierCard

/**
 * State of the sourcing list page: the channels of one sourcing answer, each with the results
 * loaded so far. "View more" starts from the results the answer already showed (page 1) and asks
 * the agent for the next pages (`sourcing.search_page`); "find similar" asks for the first results
 * (`sourcing.find_similar`). Results are parsed as the chat parses a sourcing slot.
 */
class SourcingListViewModel : ViewModel() {

    /** The agent link the page's commands go through. */
    var linkType: RcLinkType = RcLinkType.PC

    /**
     * Set from the payload or by startFindSimilar; empty until one of them runs.
     */
    var requestId: String = ""
        private set
    var conversationId: String = ""
        private set

    private val _uiState = MutableLiveData(SourcingListUiModel())
    val uiState: LiveData<SourcingListUiModel> = _uiState

    private val _loadFailed = MutableLiveData(false)
    val loadFailed: LiveData<Boolean> = _loadFailed

    private val _queryTitle = MutableLiveData<String?>()
    val queryTitle: LiveData<String?> = _queryTitle

    private class ChannelPage(
        val channel: SourcingChannelResult,
        var products: List<ProductCardData>,
        var suppliers: List<SupplierCard>,
        var page: Int,
        var hasMore: Boolean,
        var loading: Boolean = false,
        var error: String? = null,
    ) {
        /**
         * A channel holds either products or suppliers, so the larger list size is its loaded
         * count; 20 products and no suppliers gives 20.
         */
        val loadedCount: Int get() = maxOf(products.size, suppliers.size)
    }

    private var scenario = SourcingScenario.PRODUCT
    private var query = ""
    private var channels: List<SourcingChannelResult> = emptyList()
    /**
     * Keyed by channelKeyAlias; LinkedHashMap keeps the order of the channel list.
     */
    private val pages = LinkedHashMap<String, ChannelPage>()
    private var selectedKey: String? = null
    /**
     * Set by whichever start method runs first, so a second start call of either kind is ignored.
     */
    private var started = false
    /**
     * Used by publish as the loading flag while no page is selected, that is, before find-similar
     * results arrive.
     */
    private var initialLoading = false
    private var payloadStore: SourcingListPayloadStore? = null
    private var payloadToken: String? = null

    /** Lists the channels "view more" stored under [token]; a token the store no longer holds fails the page. */
    fun restoreFromPayload(store: SourcingListPayloadStore, token: String) {
        // The token is kept even when the payload turns out to be missing, so releaseIfFinishing
        // still retires it.
        if (started) return
        started = true
        payloadStore = store
        payloadToken = token
        val payload = store.get(token)
        if (payload == null) {
            _loadFailed.value = true
            return
        }
        scenario = SourcingScenario.fromWireValue(payload.scenario)
        query = payload.query
        requestId = payload.requestId
        conversationId = payload.conversationId
        // The stored selected key counts only if it names one of the payload's channels; otherwise
        // the first channel is selected.
        showChannels(payload.channels, payload.selectedChannelKey)
        _queryTitle.value = query
    }

    fun startFindSimilar(
        productId: String,
        query: String,
        dataSource: String?,
        referenceImage: String?,
        requestId: String,
        conversationId: String,
        preferences: SourcingPreferencesModel,
    ) {
        if (started) return
        started = true
        scenario = SourcingScenario.PRODUCT
        this.query = query
        this.requestId = requestId
        this.conversationId = conversationId
        // No page is selected yet, so publish reports loading from this flag.
        initialLoading = true
        publish()
        val input = SourcingFindSimilarInput(
            linkType = linkType,
            productId = productId,
            query = query,
            dataSource = dataSource,
            referenceImage = referenceImage,
            currency = preferences.currency,
            deliverTo = preferences.deliverTo,
            timeZone = preferences.timeZone,
        )
        viewModelScope.launch {
            // runCatching turns a thrown exception into a failed Result, and getOrElse flattens
            // it, so result is the gateway's own Result when nothing is thrown; both kinds of
            // failure end in the null check below.
            val result = runCatching { AccioWorkServices.sessionGateway.sourcingFindSimilar(input) }
                .getOrElse { Result.failure(it) }
            initialLoading = false
            // Null when the call failed, the response is not a success, its result is not a map,
            // or the parser returns null; each of these shows the failed state.
            val parsed = result.getOrNull()?.let(::parseResponse)
            if (parsed == null) {
                _loadFailed.value = true
                publish()
                return@launch
            }
            // An empty query from the agent keeps the query that was passed in.
            if (parsed.query.isNotEmpty()) {
                this@SourcingListViewModel.query = parsed.query
                _queryTitle.value = parsed.query
            }
            // Find similar has no preferred channel, so the first one is selected.
            showChannels(parsed.channels, null)
        }
    }

    fun selectChannel(key: String) {
        // Ignores unknown keys and reselecting the current channel, avoiding a needless publish.
        if (!pages.containsKey(key) || key == selectedKey) return
        selectedKey = key
        publish()
    }

    /** Asks for the selected channel's next page unless one is loading or the channel has no more. */
    fun loadNextPage() {
        val key = selectedKey ?: return
        val state = pages[key] ?: return
        // Prevents overlapping requests for one channel; loading is cleared when the response
        // arrives.
        if (state.loading || !state.hasMore) return
        state.loading = true
        state.error = null
        publish()
        val channel = state.channel
        // Currency, destination and time zone for paging come from the channel's own pagedSearch
        // map.
        val preferences = SourcingPreferencesModel.fromMap(channel.pagedSearch)
        val input = SourcingSearchPageInput(
            linkType = linkType,
            scenario = scenario.wireValue,
            query = query,
            page = state.page + 1,
            pageSize = channel.pageSize,
            channelId = channel.channelIdAlias,
            currency = preferences.currency,
            deliverTo = preferences.deliverTo,
            timeZone = preferences.timeZone,
        )
        viewModelScope.launch {
            val result = runCatching { AccioWorkServices.sessionGateway.searchSourcingPage(input) }
                .getOrElse { Result.failure(it) }
            // state is the ChannelPage captured when the request was sent, so the result goes to
            // that channel even if another one was selected meanwhile; publish then shows
            // whichever channel is selected.
            state.loading = false
            val response = result.getOrNull()
            val parsed = response?.let(::parseResponse)
            if (parsed == null) {
                // Prefers the response's message, then the exception's message, then an empty
                // string, so a failed page always gets a non-null error.
                state.error = response?.message ?: result.exceptionOrNull()?.message ?: ""
            } else {
                // Takes the channel matching the requested channelIdAlias, or the first channel
                // when none matches.
                val next = parsed.channels.firstOrNull { it.channelIdAlias == channel.channelIdAlias }
                    ?: parsed.channels.firstOrNull()
                val before = state.loadedCount
                when (val content = next?.content) {
                    is SourcingChannelContent.ProductsContent -> state.products = state.products + content.cardItems
                    is SourcingChannelContent.SuppliersContent -> state.suppliers = state.suppliers + content.cardItems
                    null -> Unit
                }
                // The page number advances to the requested one even when the response adds no
                // items.
                state.page = input.page
                val total = next?.totalCount ?: 0
                // Paging stops when a page adds nothing or the total is reached. With 20 loaded,
                // 20 more arriving and a total of 50, 40 < 50 keeps hasMore true; a page that adds
                // 0 items sets it false whatever the total.
                state.hasMore = state.loadedCount > before && total > state.loadedCount
            }
            publish()
        }
    }

    /** Retires the payload token once the page goes away for good (not on a configuration change). */
    fun releaseIfFinishing(isFinishing: Boolean) {
        // On a configuration change the ViewModel survives and still needs the payload, so the
        // token is kept.
        if (!isFinishing) return
        val token = payloadToken ?: return
        payloadStore?.retireToken(token)
        payloadToken = null
    }

    private fun parseResponse(response: RemoteCommandResponse): MultiChannelSourcingSlotItem? {
        // A response that reports failure is treated the same as no response.
        if (!response.success) return null
        @Suppress("UNCHECKED_CAST")
        val data = response.data?.result as? Map<String, Any?> ?: return null
        return SourcingResponseParser.parseSearchResult(data)
    }

    private fun showChannels(list: List<SourcingChannelResult>, preferredKey: String?) {
        channels = list
        // Replaces all channel pages, dropping any paging state loaded earlier.
        pages.clear()
        list.forEach { channel ->
            val products = (channel.content as? SourcingChannelContent.ProductsContent)?.cardItems ?: emptyList()
            val suppliers = (channel.content as? SourcingChannelContent.SuppliersContent)?.cardItems ?: emptyList()
            val loaded = maxOf(products.size, suppliers.size)
            // Every channel starts at page 1 with the results it already carries; hasMore compares
            // totalCount with the loaded count, so a total of 45 with 20 products gives true.
            pages[channel.channelKeyAlias] = ChannelPage(
                channel = channel,
                products = products,
                suppliers = suppliers,
                page = 1,
                hasMore = channel.totalCount > loaded,
            )
        }
        // Falls back to the first channel when the preferred key is null or unknown; an empty list
        // leaves nothing selected.
        selectedKey = preferredKey?.takeIf { pages.containsKey(it) } ?: list.firstOrNull()?.channelKeyAlias
        publish()
    }

    private fun publish() {
        // Only the selected channel's lists reach the UI; with none selected the lists are empty,
        // loading comes from initialLoading, and hasMore is false.
        val state = selectedKey?.let { pages[it] }
        _uiState.value = SourcingListUiModel(
            channels = channels,
            selectedChannelKey = selectedKey,
            products = state?.products ?: emptyList(),
            suppliers = state?.suppliers ?: emptyList(),
            loading = state?.loading ?: initialLoading,
            hasMore = state?.hasMore ?: false,
            error = state?.error,
        )
    }
}
