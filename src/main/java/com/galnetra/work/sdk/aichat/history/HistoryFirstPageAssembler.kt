/*
 * Builds the first page of history by prepending older pages until the list begins with a visible
 * (non-hidden) user message. alignToQuery calls loadOlder at most maxExtraPages times and collects
 * each page's request states, which ChatRequestStates merges once at the end. The loop stops on a
 * null or empty page, when hasMore turns false, or when the cap is reached. Messages are kept
 * oldest first, so each older page goes in front.
 */
package com.galnetra.work.sdk.aichat.history

import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Role
import unnamed.ChatRequestStates
import unnamed.RequestState

/** Extends paged history until the first user anchor is visible. */
object HistoryFirstPageAssembler {

    suspend fun alignToQuery(
        firstPage: List<ChatMessage>,
        firstHasMore: Boolean,
        loadOlder: suspend () -> OlderPage?,
        maxExtraPages: Int = 5,
        firstRequestStates: List<RequestState>? = null
    ): Result {
        var merged = firstPage
        var hasMore = firstHasMore
        // One entry per loaded page, merged once at the end.
        val mergedStates = mutableListOf(firstRequestStates)
        var extraPages = 0

        // No older page is loaded when the first page is empty, already starts with a visible user
        // message, reports no more, or maxExtraPages is zero or less.
        if (merged.isEmpty() || lastIsUserMessage(merged) || !hasMore || extraPages >= maxExtraPages) {
            return Result(merged, hasMore, ChatRequestStates.mergeStatesOrNull(mergedStates))
        }
        // A null page ends the loop at once and does not count toward extraPages.
        var nextPage = loadOlder()
        while (nextPage != null) {
            extraPages += 1
            hasMore = nextPage.hasMore
            mergedStates.add(nextPage.requestStates)
            val page = nextPage.messages
            if (page.isEmpty()) {
                break
            }
            // Because pages run oldest first, indexOfLast finds the newest visible user message in
            // the older page.
            val anchor = page.indexOfLast { message -> isVisibleUserMessage(message) }
            if (anchor >= 0) {
                // Example: if the anchor is at index 2 of a 5-message page, only messages 2–4 are
                // prepended.
                merged = page.subList(anchor, page.size) + merged
                // hasMore stays true when messages before the anchor were dropped (anchor > 0),
                // even if the server reports no more pages. It is false only when the anchor is at
                // index 0 and nextPage.hasMore is false.
                hasMore = !(anchor <= 0 && !nextPage.hasMore)
                break
            }
            merged = page + merged
            if (merged.isEmpty() || lastIsUserMessage(merged) || !hasMore || extraPages >= maxExtraPages) {
                break
            }
            nextPage = loadOlder()
        }
        return Result(merged, hasMore, ChatRequestStates.mergeStatesOrNull(mergedStates))
    }

    private fun isVisibleUserMessage(message: ChatMessage): Boolean =
        message.role == Role.USER && !message.isHiddenUserMessage

    /**
     * This checks the first element, which is the oldest message in the list.
     */
    private fun lastIsUserMessage(messages: List<ChatMessage>): Boolean =
        messages.firstOrNull()?.let { message -> isVisibleUserMessage(message) } == true

    /**
     * hasMore tells whether pages older than this one can still be loaded.
     */
    data class OlderPage(
        val messages: List<ChatMessage>,
        val hasMore: Boolean,
        val requestStates: List<RequestState>? = null
    )

    data class Result(
        val messages: List<ChatMessage>,
        val hasMore: Boolean,
        val requestStates: List<RequestState>? = null
    )
}
