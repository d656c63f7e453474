package com.galnetra.work.sdk.aichat.remote.model

/**
 * Error codes of the remote-control link. The wire code is the constant's name, as the gateway
 * and the PC client send it (for example "UNKNOWN_EVENT").
 */
enum class RemoteErrorCode {
    AUTH_REQUIRED,
    AUTH_FAILED,
    PERMISSION_DENIED,
    DEVICE_OFFLINE,
    DEVICE_BUSY,
    DEVICE_UNPAIRED,
    CONNECTION_REFUSED,
    SESSION_KICKED,
    NETWORK_ERROR,
    WS_DISCONNECTED,
    MAX_RECONNECT_EXCEEDED,
    INVALID_URL,
    INVALID_PARAMS,
    EXECUTION_ERROR,
    UNKNOWN_EVENT,
    TIMEOUT;

    val code: String get() = name

    companion object {
        /** The constant whose code is [code], or null for a code this client does not know. */
        @JvmStatic
        fun fromCode(code: String?): RemoteErrorCode? = entries.firstOrNull { it.code == code }
    }
}
