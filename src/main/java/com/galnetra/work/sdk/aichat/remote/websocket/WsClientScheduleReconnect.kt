package com.galnetra.work.sdk.aichat.remote.websocket

import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import unnamed.Logger2
import unnamed.WsReconnectCredentialResolver

/**
 * 等待退避间隔后重新获取凭据并建链；凭据刷新失败或缺失时重新排程自动重连。
 *
 * @receiver 当前 WebSocket 客户端。
 * @param immediate true 时不等待立即重连；false 时按当前重连次数计算退避间隔。
 */
internal suspend fun WsClient.scheduleReconnect(immediate: Boolean) {
    // When immediate is false, the wait comes from RECONNECT_BACKOFF for the current attempt
    // count. A zero result also skips the delay.
    val delayMs = if (immediate) 0L else RECONNECT_BACKOFF.delayMs(reconnectAttempts)
    Logger2.logVerbose(
        "AccioWork-WsClient",
        "[RC_FLOW][WsClient] reconnect_wait trackingDeviceId=${trackingDeviceId ?: ""} attempt=$reconnectAttempts delayMs=$delayMs immediate=$immediate",
    )
    if (delayMs > 0) delay(delayMs)
    // Re-checked after the wait because close or stop may have been requested during the delay.
    if (isClosing || isStopped) return
    val provider = prepareAction
    revivePending = provider != null
    // runCatching also catches CancellationException, which is why cancellation is checked
    // separately right after. revivePending is true only while the prepare action runs.
    val preparedCredentials =
        provider?.let { handleProvider ->
            runCatching { handleProvider() }
                .also { revivePending = false }
        }
    // 协程已取消时不再继续重连。
    if (!currentCoroutineContext().isActive) return
    val decision =
        WsReconnectCredentialResolver.resolveCredentialDecision(
            hasPrepareAction = provider != null,
            hasFreshCredentials = preparedCredentials?.isSuccess == true,
            hasCachedCredentials = connectUrl != null && accessToken != null,
        )
    val nextCredentials =
        when (decision) {
            WsReconnectCredentialDecision.CONNECT_FRESH_CREDENTIALS -> preparedCredentials?.getOrNull()
            WsReconnectCredentialDecision.CONNECT_CACHED_CREDENTIALS -> connectUrl to accessToken
            WsReconnectCredentialDecision.RETRY_WITHOUT_CONNECTING -> null
        }
    if (decision == WsReconnectCredentialDecision.RETRY_WITHOUT_CONNECTING) {
        val failure = preparedCredentials?.exceptionOrNull()
        frameTelemetry.reportEvent(
            "credential_refresh_failed",
            attempt = reconnectAttempts,
            errorCode = "credential_refresh_failed",
            errorMessage = failure?.message,
            details = mapOf("errorStage" to "credential_refresh"),
        )
        failure?.let { error ->
            Logger2.logError(
                "AccioWork-WsClient",
                "[RC_FLOW][WsClient] reconnect_url_provider_failed trackingDeviceId=${trackingDeviceId ?: ""} attempt=$reconnectAttempts message=${error.message ?: ""}\n${error.stackTraceToString()}",
            )
        }
        reconnectJob = null
        requestAutoReconnect(WsReconnectTrigger.CREDENTIAL_REFRESH_FAILURE)
        return
    }
    // Checked again because stop or close may have been requested while credentials were being
    // prepared.
    if (isStopped || isClosing) return
    // The cached fields are nullable and are read again at selection time, so both parts are
    // checked before connecting.
    val (connectUrl, accessToken) = nextCredentials ?: (null to null)
    if (connectUrl == null || accessToken == null) {
        frameTelemetry.reportEvent(
            "credential_missing",
            attempt = reconnectAttempts,
            errorCode = "missing_ws_credentials",
            errorMessage = "WebSocket URL or token is missing",
            details = mapOf("errorStage" to "credential_refresh"),
        )
        Logger2.logError(
            "AccioWork-WsClient",
            "[RC_FLOW][WsClient] reconnect_missing_url_or_token trackingDeviceId=${trackingDeviceId ?: ""} attempt=$reconnectAttempts",
        )
        reconnectJob = null
        requestAutoReconnect(WsReconnectTrigger.CREDENTIAL_MISSING)
        return
    }
    // Stored so that a later reconnect without fresh credentials can fall back to them as cached
    // credentials.
    this@scheduleReconnect.connectUrl = connectUrl
    this@scheduleReconnect.accessToken = accessToken
    RemoteEventReporter.reportWsConnect(
        linkType = linkType,
        deviceId = trackingDeviceId,
        connectReason = "reconnect",
        connectionCycleId = connectionCycleId,
        prepareRequestId = currentPrepareRequestId,
        vpsSessionId = vpsSessionId,
        reconnectAttempts = reconnectAttempts,
    )
    doConnect(
        url = connectUrl,
        token = accessToken,
    )
}
