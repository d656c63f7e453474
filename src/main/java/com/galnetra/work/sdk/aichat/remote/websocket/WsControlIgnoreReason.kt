package com.galnetra.work.sdk.aichat.remote.websocket

/**
 * 控制消息被忽略的原因。
 */
enum class WsControlIgnoreReason {
    /**
     * 过期的事件。
     */
    STALE_EVENT,

    /**
     * PC 设备 id 不匹配。
     */
    PC_DEVICE_MISMATCH,

    /**
     * App 设备 id 不匹配。
     */
    APP_DEVICE_MISMATCH,

    /**
     * 无法校验目标。
     */
    UNVERIFIABLE_TARGET,
}
