/*
 * Four singleton states for the chat history page: loading, error, empty or content.
 */
package com.galnetra.work.aichat.model

sealed class ChatHistoryPageState {
    object Loading : ChatHistoryPageState()
    object Error : ChatHistoryPageState()
    object Empty : ChatHistoryPageState()
    object Content : ChatHistoryPageState()
}
