package com.galnetra.work.sdk.aichat.remote.websocket

import com.alibaba.fastjson.JSONObject
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus

// Typed bodies of the inbound websocket frames that WsMessage.parse maps; field names follow the
// frame's JSON keys.

/** A `chat` frame: the agent's chat text. */
class ChatPayload {
    var message: String? = null
    var conversationId: String? = null
}

/** An `event` frame: a method name and its JSON payload. */
class EventPayload {
    var rawJson: String? = null
    var method: String? = null
    var payload: JSONObject? = null
    var message: String? = null
}

/** A `remote_cmd` frame sent to this device. */
class RemoteCmdPayload {
    var event: String? = null
    var requestId: String? = null
    var params: JSONObject? = null
}

/** A `remote_ack` frame answering a remote command. */
class RemoteCmdResPayload {
    var event: String? = null
    var requestId: String? = null
    var success: Boolean = false
    var data: JSONObject? = null
    var message: String? = null
}

/** A sandbox status push of the cloud sandbox. */
class SandboxStatusPayload(
    val status: VpsSandboxStatus,
    val vpsDeviceId: Long,
    val sessionId: String,
    val timestamp: Long,
)

/** The paired PC went offline. */
class DeviceOfflineNotifyPayload {
    var deviceId: String = ""
    var targetDeviceId: String = ""
    var deviceName: String? = null
    var reason: String? = null
    var timestamp: Long = 0L
    /** Device ids as read from the frame's top level. */
    var deviceIdText: String = ""
    var targetDeviceIdText: String = ""
}

/** The PC was unpaired from this app. */
class DeviceUnpairedPayload {
    var deviceId: String = ""
    var targetDeviceId: String = ""
    var deviceName: String? = null
    var reason: String? = null
}

/** Another client took over the session. */
class SessionKickedPayload {
    var deviceId: String = ""
    var targetDeviceId: String = ""
    var reason: String? = null
    var timestamp: Long = 0L
    /** The target device id as read from the frame's top level. */
    var targetDeviceIdText: String = ""
}
