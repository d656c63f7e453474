package com.galnetra.work.sdk.aichat.remote.websocket

/**
 * 控制消息的处理结果：接受或丢弃。
 */
sealed interface WsControlDecision {
    /**
     * 接受该控制帧。
     */
    data object Accept : WsControlDecision

    /**
     * 控制帧应按 [reason] 指定原因被丢弃。
     */
    data class Ignore(
        val reason: WsControlIgnoreReason,
    ) : WsControlDecision
}
