package com.galnetra.speechrecognizer

/**
 * WebSocket 连接状态。
 */
enum class WebSocketStatus(val value: Int) {
    /** 初始状态 */
    NONE(0),

    /** Socket开始连接 */
    START_CONNECT(1),

    /** Socket 连接上（但不一定授权成功） */
    CONNECTED(2),

    /** Socket 连接上且授权成功 */
    AUTHED(4),

    /** Socket 结束 */
    END(6),

    /** Socket 关闭 */
    STOP(7),

    /** Socket 错误 */
    ERROR(8),

    /** 需要转 HTTP 请求 */
    ERROR_NEED_HTTP(9),
}
