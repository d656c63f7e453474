/*
 * Handles the result of loading remote history for the view model's conversation. Both paths mark
 * the foreground as active, set the history page state, post that refreshing has stopped, and
 * write a log line. Only the success path resets the retry count and sets streaming from the
 * hasMore rule.
 */
package com.galnetra.work.aichat

import com.galnetra.work.aichat.model.ChatHistoryPageState
import com.galnetra.work.sdk.aichat.history.LoadHistoryCallback
import unnamed.DplLogger
import unnamed.MessageStore

internal class RemoteHistoryLoadCallback(private val viewModel: AIChatViewModel, private val hasSentMessage: Boolean) : LoadHistoryCallback {
    override fun onSuccess(remoteCount: Int, serverHasMore: Boolean?) {
        viewModel.setForegroundActive(true)
        viewModel.setRetryCount(1)
        // Without a server flag, a full page of 50 means more history may exist.
        viewModel.setStreamingEnabled(serverHasMore == true || (serverHasMore == null && remoteCount >= 50))
        // The local message store counts as well, so messages already held locally keep the page
        // as Content when the server returns 0.
        val hasConversationMessages = MessageStore.getMessages(viewModel.conversationId).isNotEmpty()
        viewModel._historyPageState.postValue(
            when {
                // Once a message has been sent, the page shows Content even if history came back
                // empty.
                hasSentMessage -> ChatHistoryPageState.Content
                remoteCount != 0 || hasConversationMessages -> ChatHistoryPageState.Content
                else -> ChatHistoryPageState.Empty
            }
        )
        // isRefreshing is posted false on both the success and error paths.
        viewModel._isRefreshing.postValue(false)
        // The logged hasMore is hasPendingWork(), not the flag passed to setStreamingEnabled.
        DplLogger.logVerbose("AccioWork-AIChatStream", "远程历史加载完成，cid=${viewModel.conversationId}，共 $remoteCount 条, hasMore=${viewModel.hasPendingWork()}")
    }
    override fun onError(error: Exception) {
        viewModel.setForegroundActive(true)
        // On a load error, a conversation with a sent message keeps showing Content instead of the
        // error page.
        viewModel._historyPageState.postValue(if (hasSentMessage) ChatHistoryPageState.Content else ChatHistoryPageState.Error)
        viewModel._isRefreshing.postValue(false)
        DplLogger.logDebug("AccioWork-AIChatStream", "远程历史加载失败: cid=${viewModel.conversationId} linkType=${viewModel.linkType} offset=0\n${error.stackTraceToString()}")
    }
}
