package com.galnetra.work.runtime

import com.galnetra.work.sdk.aichat.remote.RemoteControlManager
import com.galnetra.work.sdk.aichat.remote.model.MissingRemoteSpaceException
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.space.SpaceTelemetry
import java.util.concurrent.CancellationException
import unnamed.DplLogger
import unnamed.SpaceVerificationContext

private suspend fun AccioWorkRuntime.verifyConnectedPcSpace(
    manager: RemoteControlManager,
    type: RcLinkType,
    context: SpaceVerificationContext,
    tracking: SpaceTelemetry.SpaceTelemetryTracker?,
) {
    var errorSeverity = ""
    manager.getCurrentSpaceSnapshot { errorSeverity = it }.onSuccess { snapshot: RemoteSpaceSnapshot ->
        val a = instance
        // A result that arrives after this link's space context has changed is dropped without
        // applying it.
        if (spaceFor(a, type) != context) return
        DplLogger.logInfo(
            "AccioWork-Runtime",
            "[AppSpace] space verification: link=$type remote=${snapshot.identity} " +
                "app=${a.sessionStateFlow.value.spaceId}",
        )
        a.applySnapshotToSpace(snapshot)
    }.onFailure { throwable ->
        val a = instance
        // Cancellation and stale contexts are tracked as cancelled and leave ready state and
        // connection untouched.
        if (throwable is CancellationException || spaceFor(a, type) != context) {
            tracking?.track("cancelled", mapOf("errorLayer" to "lifecycle", "errorCode" to "CANCELLED"))
            return
        }
        a.applyReadyState(false)
        // A missing remote space resets the manager and skips the failure telemetry and disconnect
        // that other errors get.
        if (throwable is MissingRemoteSpaceException) {
            manager.resetSpace()
            return@onFailure
        }
        tracking?.track("failure", SpaceTelemetry.SpaceErrorDescriber.describe(throwable))
        DplLogger.logError("AccioWork-Runtime", "[AppSpace] space verification failed: $type: $throwable")
        a.disconnect()
    }
}
