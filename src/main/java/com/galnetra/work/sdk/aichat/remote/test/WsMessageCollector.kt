/*
 * Routes each WsMessage from a flow to RemoteControlTestActivity. Event payloads go to
 * handleStreamEvent, and most other kinds become a single WS log line with a bracketed label for
 * the kind. Heartbeats are dropped. Any subtype not listed falls to the else branch and is ignored
 * without a log entry.
 */
package com.galnetra.work.sdk.aichat.remote.test

import com.galnetra.work.sdk.aichat.remote.websocket.RemoteCmdResPayload
import com.galnetra.work.sdk.aichat.remote.websocket.WsMessage
import kotlinx.coroutines.flow.FlowCollector

/** WebSocket 消息收集器 */
class WsMessageCollector(private val activity: RemoteControlTestActivity) : FlowCollector<WsMessage> {
    override suspend fun emit(value: WsMessage) {
        when (value) {
            is WsMessage.Heartbeat -> { /* ignore heartbeat */ }
            is WsMessage.Event -> {
                activity.handleStreamEvent(value.payload)
            }
            is WsMessage.RemoteCmd -> {
                val payload = value.payload
                activity.appendLog("WS", "[cmd] event=${payload.event}")
            }
            is WsMessage.RemoteCmdResponse -> {
                val payload: RemoteCmdResPayload = value.payload
                activity.appendLog("WS", "[ack] event=${payload.event} success=${payload.success} reqId=${payload.requestId}")
            }
            is WsMessage.Ack -> {
                val frame = value.raw
                // The raw frame is turned into JSON text and cut to 150 characters so one large
                // frame cannot flood the log; res lines keep 200.
                activity.appendLog("WS", "[ack-frame] ${frame.toJSONString().take(150)}")
            }
            is WsMessage.Chat -> {
                val payload = value.payload
                activity.appendLog("WS", "[chat] ${payload.message}")
            }
            is WsMessage.Response -> {
                val json = value.raw
                activity.appendLog("WS", "[res] ${json.toJSONString().take(200)}")
            }
            is WsMessage.ApprovalRequest -> {
                val frame = value.raw
                activity.appendLog("WS", "[approval] ${frame.toJSONString().take(150)}")
            }
            is WsMessage.DeviceUnpaired -> {
                val payload = value.payload
                activity.appendLog("WS", "[device_unpaired] device=${payload.deviceName} reason=${payload.reason}")
            }
            is WsMessage.DeviceOfflineNotify -> {
                val payload = value.payload
                activity.appendLog("WS", "[device_offline] device=${payload.deviceName} reason=${payload.reason}")
            }
            is WsMessage.SessionKicked -> {
                val payload = value.payload
                activity.appendLog("WS", "[session_kicked] deviceId=${payload.deviceId} targetDeviceId=${payload.targetDeviceId}")
            }
            is WsMessage.SandboxStatusChanged -> {
                val payload = value.payload
                // The sandbox status is logged through its value property, not the status object
                // itself.
                activity.appendLog("WS", "[sandbox] status=${payload.status.value} vpsDeviceId=${payload.vpsDeviceId}")
            }
            is WsMessage.AgentCatalogChanged -> {
                val payload = value.payload
                activity.appendLog("WS", "[agent_catalog] type=${payload.type}")
            }
            is WsMessage.Unknown -> {
                // Unknown messages already hold text, so it is cut directly without JSON
                // serialization.
                activity.appendLog("WS", "[unknown] ${value.raw.take(150)}")
            }
            else -> Unit
        }
    }
}
