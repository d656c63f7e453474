package com.galnetra.speechrecognizer

/**
 * Failure causes, kept apart from the numeric states in WebSocketStatus.
 */
enum class WebSocketErrType {
    /** Token 错误 */
    TOKEN_ERROR,

    /** Socket 无法建立连接 */
    CONNECT_ERROR,

    /** 重连失败 */
    RECONNECT_ERROR,
}
