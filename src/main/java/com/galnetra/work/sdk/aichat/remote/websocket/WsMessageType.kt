/*
 * Maps each application-layer frame type to the string carried in a frame's type field. fromValue
 * resolves an incoming string by scanning the entries in order and returns null for any
 * unrecognized value instead of throwing.
 */
package com.galnetra.work.sdk.aichat.remote.websocket

/**
 * WebSocket 应用层帧类型。
 */
enum class WsMessageType(
    val value: String,
) {
    HEARTBEAT("heartbeat"),
    CHAT("chat"),
    EVENT("event"),
    REMOTE_CMD("remote_cmd"),
    REMOTE_ACK("remote_ack"),
    RESPONSE("res"),
    ACK("ack"),
    ACTIVE("active"),
    APPROVAL_REQUEST("approval.request"),
    DEVICE_OFFLINE_NOTIFY("device_offline_notify"),
    DEVICE_UNPAIRED("device_unpaired"),
    SESSION_KICKED("session_kicked"),
    SANDBOX_WARMING("sandbox_warming"),
    SANDBOX_ACTIVE("sandbox_active"),
    SANDBOX_OFFLINE("sandbox_offline"),
    AGENTS_BOOTSTRAP_COMPLETED("agents.bootstrap.completed"),
    AGENTS_PREINSTALL_FINISHED("agents.preinstall.finished"),
    AGENT_REGISTRY_CHANGED("agent-hub.registry.changed"),
    ;

    /**
     * Matching is exact and case-sensitive: "Heartbeat" or " heartbeat" yields null.
     */
    companion object {
        /**
         * 根据字符串值查找枚举。
         *
         * @param value 帧 type 字段的原始字符串。
         * @return 匹配的枚举，未识别则返回 null。
         */
        fun fromValue(value: String): WsMessageType? = entries.find { it.value == value }
    }
}
