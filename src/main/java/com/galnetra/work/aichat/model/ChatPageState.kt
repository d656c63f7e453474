/*
 * Four chat page states, declared in the order loading, error, empty, content.
 */
package com.galnetra.work.aichat.model

/**
 * 聊天页的页面状态。
 */
enum class ChatPageState {
    LOADING,
    ERROR,
    EMPTY,
    CONTENT
}
