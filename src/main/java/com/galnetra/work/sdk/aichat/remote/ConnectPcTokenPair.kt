package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.command.RcPairingService
import com.galnetra.work.sdk.aichat.remote.model.RcConnectionToken

suspend fun RemoteControlManager.connectPcTokenPair(
    initialConnectionToken: RcConnectionToken?,
    targetDeviceId: Long,
): Pair<String, Result<RcConnectionToken>> {
    // Session id is captured before the token fetch, which may suspend.
    val logSessionId = remoteSessionId
    val service: RcPairingService = pairingService
    // A supplied token is reused; the service is queried only when none is given.
    val token = initialConnectionToken?.let { Result.success(it) }
        ?: service.getConnectionToken(targetDeviceId)
    return logSessionId to token
}
