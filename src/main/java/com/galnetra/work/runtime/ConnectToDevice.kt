package com.galnetra.work.runtime

import com.galnetra.android.app.R
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode

/**
 * 连接到指定设备。
 *
 * 已配对设备直接建立 WS 连接；未配对设备在允许配对时先请求授权，再轮询连接 token。
 */
suspend fun connectToDevice(
    deviceId: Long,
    userInitiatedPcConnection: Boolean,
    allowPairing: Boolean,
    bootstrapPcFeatures: Boolean
) {
    // Already bound to this device: return without changing pairing state or tracking anything.
    if (AccioWorkRuntime.isDeviceBound(deviceId.toString())) {
        return
    }
    // A kicked session never connects from here; the skip is only tracked.
    if (AccioWorkRuntime.pcManager.isSessionKicked) {
        AccioWorkRuntime.trackEvent("connect_to_device_skip_session_kicked", deviceId)
        return
    }
    // The device must be in the current PC list, otherwise pairing fails as not found.
    val selected = AccioWorkRuntime.pcDevices.value.firstOrNull { it.deviceId == deviceId } ?: run {
        AccioWorkRuntime.trackEvent("connect_to_device_device_missing", deviceId)
        AccioWorkRuntime.pairingState.value = AccioWorkRuntime.PairingState.Failed(
            AccioWorkRuntime.getLocalizedString(R.string.work_error_device_not_found)
        )
        return
    }
    // Any rejected selection is reported with the region mismatch message.
    if (!AccioWorkRuntime.canSelectDevice(
            selected,
            entry = "connect_to_device",
            userInitiatedPcConnection = userInitiatedPcConnection
        )
    ) {
        AccioWorkRuntime.pairingState.value = AccioWorkRuntime.PairingState.Failed(
            AccioWorkRuntime.regionMismatchMessage(selected.packageRegion)
        )
        return
    }
    // Paired devices skip authorization and connect with a null connection token.
    val skipAuth = selected.paired
    if (skipAuth) {
        AccioWorkRuntime.activeDevice.value = selected
        AccioWorkRuntime.pairingState.value = AccioWorkRuntime.PairingState.Paired
        AccioWorkRuntime.logState(
            "connect_to_device_paired",
            deviceId,
            "selectedOnline=${selected.online} selectedPaired=${selected.paired}"
        )
    } else {
        AccioWorkRuntime.logState(
            "connect_to_device_checking",
            deviceId,
            "selectedOnline=${selected.online} selectedPaired=${selected.paired}"
        )
    }
    if (!skipAuth && !allowPairing) {
        // 未配对且不允许配对：只展示待授权状态，不发起授权请求。
        AccioWorkRuntime.pairingState.value = AccioWorkRuntime.PairingState.NeedAuth(selected)
        AccioWorkRuntime.trackEvent("connect_to_device_pairing_suppressed", deviceId)
        return
    }
    val connectionToken = if (skipAuth) {
        null
    } else {
        AccioWorkRuntime.pairingState.value = AccioWorkRuntime.PairingState.NeedAuth(selected)
        AccioWorkRuntime.trackEvent("connect_to_device_request_authorization_start", deviceId)
        // retryAfter is taken only from a RemoteCommandException, else 0. A null success value
        // returns silently and leaves NeedAuth in place.
        val auth = AccioWorkRuntime.pcManager.requestAuthorization(deviceId).getOrElse { error ->
            val commandError = error as? RemoteCommandException
            AccioWorkRuntime.logState(
                "connect_to_device_request_authorization_failed",
                deviceId,
                "errorCode=${commandError?.errorCode.orEmpty()} retryAfter=${commandError?.retryAfterSeconds ?: 0L} message=${error.message.orEmpty()}"
            )
            AccioWorkRuntime.pairingState.value = AccioWorkRuntime.PairingState.Failed(
                AccioWorkRuntime.describeError(error),
                commandError?.retryAfterSeconds ?: 0L
            )
            return
        } ?: return
        AccioWorkRuntime.logState(
            "connect_to_device_request_authorization_success",
            deviceId,
            "authRequestId=${auth.authRequestId} hasVerifyCode=${!auth.verifyCode.isBlank()}"
        )
        // WaitingConfirm carries the request id and verify code while the token is polled.
        AccioWorkRuntime.pairingState.value = AccioWorkRuntime.PairingState.WaitingConfirm(
            auth.authRequestId,
            auth.verifyCode,
            selected
        )
        AccioWorkRuntime.trackEvent("connect_to_device_waiting_confirm", deviceId)
        when (val polled = AccioWorkRuntime.pollConnectionToken(deviceId)) {
            is AccioWorkRuntime.ConnectionTokenPollResult.Success -> {
                val token = polled.token
                AccioWorkRuntime.trackEvent("connect_to_device_poll_token_success", deviceId)
                token
            }

            is AccioWorkRuntime.ConnectionTokenPollResult.Failed -> {
                val failure = polled.reason
                // Only a refused connection keeps its retry delay; other failures and timeouts use
                // 0.
                val retryAfter = if (failure?.errorCode == RemoteErrorCode.CONNECTION_REFUSED.code) {
                    failure.retryAfterSeconds
                } else {
                    0L
                }
                // A null reason is treated as an authorization timeout.
                val message = when {
                    failure?.errorCode == RemoteErrorCode.CONNECTION_REFUSED.code ->
                        AccioWorkRuntime.formatRetryMessage(failure.retryAfterSeconds)
                    failure != null -> AccioWorkRuntime.describeError(failure)
                    else -> AccioWorkRuntime.getLocalizedString(R.string.work_error_auth_timeout)
                }
                AccioWorkRuntime.logState(
                    "connect_to_device_poll_token_failed",
                    deviceId,
                    "errorCode=${failure?.errorCode.orEmpty()} retryAfter=$retryAfter message=$message"
                )
                AccioWorkRuntime.pairingState.value = AccioWorkRuntime.PairingState.Failed(message, retryAfter)
                return
            }
        }
    }
    // activeDevice and the device list both get the same resolved copy, so they stay consistent.
    val resolved = AccioWorkRuntime.copyDeviceUnpaired(selected)
    AccioWorkRuntime.activeDevice.value = resolved
    AccioWorkRuntime.pcDevices.value = AccioWorkRuntime.pcDevices.value.map { if (it.deviceId == deviceId) resolved else it }
    AccioWorkRuntime.pairingState.value = AccioWorkRuntime.PairingState.Paired
    AccioWorkRuntime.notifyDeviceChanged(resolved)
    AccioWorkRuntime.trackEvent("connect_to_device_paired_connect_ws", deviceId)
    AccioWorkRuntime.pcManager.connectWebSocket(
        deviceId = deviceId,
        utdid = resolved.utdid,
        connectionToken = connectionToken,
        pcVersion = resolved.pcVersion
    )
    // The id is remembered only after the WebSocket connect call returns.
    AccioWorkRuntime.rememberDeviceId(deviceId.toString())
    if (bootstrapPcFeatures) {
        // 连接建立后主动刷新 agents、设备状态、模型与会话计数。
        AccioWorkRuntime.restartAgentsLoad()
        AccioWorkRuntime.syncDeviceState()
        AccioWorkRuntime.refreshModels()
        AccioWorkRuntime.refreshConversationCounts()
        AccioWorkRuntime.trackEvent("connect_to_device_home_refresh_started", deviceId)
    }
}
