package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.command.RcPairingService
import com.galnetra.work.sdk.aichat.remote.command.VpsSessionService
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.galnetra.work.sdk.aichat.remote.websocket.WsMessage
import com.galnetra.work.sdk.aichat.remote.websocket.WsNetworkMonitor
import com.galnetra.work.sdk.aichat.ws.seq.PullPendingResult
import com.galnetra.work.sdk.aichat.ws.seq.SeqWindowRegistry
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import unnamed.DplLogger

class RemoteControlManager() {
  companion object {
    // 陈旧 trace 被取代时使用的原因
    const val STALE_TRACE_SUPERSEDED = "stale_trace_superseded"
    private val LOCK = Any()
  }
  var lastActiveTimeMs: Long = 0L
  var currentSessionId: String? = null
  @Volatile
  var spaceSnapshot: RemoteSpaceSnapshot? = null
  var pendingAction: (() -> Unit)? = null
  var backgroundJob: Job? = null
  private val logTag: String
  val generation = AtomicLong(0)
  private val pairingService: RcPairingService
  private val vpsSessionService: VpsSessionService
  private val seqWindowRegistry: SeqWindowRegistry
  private var channelId = ""

  suspend fun sendCommand(
    event: String,
    params: Map<String, Any> = emptyMap(),
    timeout: Long = DEFAULT_TIMEOUT_MS
  ): Result<RemoteCommandResponse> {
    return sendCommandDetailed(event, params, timeout).asResult()
  }

  suspend fun stopConversation(conversationId: String, agentId: String): Result<RemoteCommandResponse> {
    return sendCommand(
      "conversation.stop",
      mapOf(
        "conversationId" to conversationId,
        "agentId" to agentId,
      )
    )
  }

  private fun updatePcVersion(raw: String, allowClear: Boolean) {
    val normalized = raw.trim()
    // A blank value is ignored unless allowClear is set, so a known version is not wiped by
    // mistake.
    if (normalized.isEmpty() && !allowClear) return
    // Input is trimmed first, so " 1.2 " matches a stored "1.2" and logs nothing.
    if (normalized == channelId) return

    val previous = channelId
    channelId = normalized
    DplLogger.logVerbose(logTag, "[RC_FLOW][Manager] pc_version_updated previous=${previous.ifEmpty { "none" }} version=${channelId.ifEmpty { "none" }}")
  }

  suspend fun getAgentState(agentId: String): Result<RemoteCommandResponse> {
    return sendCommand("agent.state", mapOf("agentId" to agentId))
  }

  private suspend fun pullPendingOnce(
    requestId: String,
    afterSeq: Int,
    timeoutMs: Long,
  ): PullPendingResult {
    // Only VPS mode pulls; otherwise an empty result is returned without sending anything.
    if (!isVps()) return PullPendingResult.empty()
    if (isConnected()) {
      // 每次最多拉取 2000 条、4 MB
      val wsResult = awaitPullPendingResult(timeoutMs) { pullId ->
        sendText(
          WsMessage.buildPullPending(
            pullId,
            requestId,
            afterSeq,
            2000,
            4194304,
            getTargetDeviceId2(),
          )
        )
      }
      // A failed WS pull falls through to the HTTP path below instead of returning.
      if (wsResult.isSuccess) return wsResult
    }
    // With no usable network the HTTP fallback is skipped and an empty result is returned.
    if (!WsNetworkMonitor.isNetworkUsable()) {
      return PullPendingResult.empty()
    }
    return awaitPullPendingResult(timeoutMs) { pullId ->
      val response = sendCommand(
        "message.pull_pending",
        mapOf(
          "pullId" to pullId,
          "requestId" to requestId,
          "afterSeq" to afterSeq,
          "maxUnits" to 2000,
          "maxBytes" to 4194304,
        ),
        timeout = timeoutMs,
      ).getOrNull()
      if (response != null && response.success) {
        // The HTTP reply is fed to onPullResponse only while the socket is not Connected.
        if (wsClient.connectionState.value !is WsConnectionState.Connected) {
          onPullResponse(pullId, response.data?.result)
        }
        // The block's Boolean reports whether the command succeeded, not the pull result itself.
        true
      } else {
        false
      }
    }
  }

  // WS 或 HTTP 回包到达后，解析结果并记录 truncated 标志。
  private fun handlePullResponse(pullId: String, raw: Any?) {
    // Map keys are stringified and null keys dropped; an unparsable string becomes null.
    val json = when (raw) {
      is JSONObject -> raw
      is Map<*, *> -> JSONObject(raw.mapNotNull { (k, v) ->
        k?.toString()?.let { it to v }
      }.toMap())
      is String -> runCatching { JSON.parseObject(raw) }.getOrNull()
      else -> null
    }
    // Without a "success" key nothing is completed for this pullId.
    if (json == null || !json.containsKey("success")) return
    val success = json.getBooleanValue("success")
    // truncated is forced to false on failure, so a failed pull never reports truncation.
    val truncated = success && json.getBooleanValue("truncated")
    completeCommand(pullId, PullPendingResult(success, truncated))
  }

  suspend fun getAuthQuota(): Result<RemoteCommandResponse> = sendCommand("auth.quota")

  fun getConnectionEpoch(): Long = generation.get()

  suspend fun queryPcDeviceList(trigger: String?): Result<List<RcPcDevice>> {
    // selectDevice runs only on success; a failure leaves the current selection untouched.
    return pairingService.queryPcDeviceList2(trigger).onSuccess { devices -> selectDevice(devices) }
  }

  class ParsedPayload(
    val json: JSONObject?,
    val rawJson: String?
  ) {
    companion object {
      private val EMPTY = ParsedPayload(null, null)

      /**
       * Every call returns the same shared instance.
       */
      fun empty(): ParsedPayload = EMPTY
    }
  }

  sealed class Outcome {
    class DeviceSession(
      val deviceId: Long,
      val sessionId: String,
    ) : Outcome()

    class Skipped(
      val skipReason: String,
      val error: RemoteCommandException,
    ) : Outcome()
  }
}
