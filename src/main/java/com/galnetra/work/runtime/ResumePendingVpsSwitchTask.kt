/*
 * Resumes a pending VPS space switch once any earlier switch has finished. It drops the switch if
 * it has been superseded, and runs synchronizeVpsSpace with resumePendingVpsSwitchResult as the
 * switch step. After that it decides whether to report an already-aligned snapshot, hand back the
 * raw result, or store the new snapshot for the account. Telemetry is finished on each path.
 */
package com.galnetra.work.runtime

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.space.SpaceTelemetry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import unnamed.AppSpaceManager
import unnamed.DplLogger
import unnamed.PendingSwitch
import unnamed.SpaceVerificationContext

internal suspend fun resumePendingVpsSwitchTask(
  previous: Deferred<Result<RemoteSpaceSnapshot>>?,
  pending: PendingSwitch,
  context: SpaceVerificationContext,
  tracking: SpaceTelemetry.SpaceTelemetryTracker?,
): Result<RemoteSpaceSnapshot> {
  // Each normal return sets this, so the finally block calls cancel() only when an exception
  // escapes, such as a coroutine cancellation during join or sync.
  var completed = false
  // Recorded once on every exit path, including failures.
  fun cancel() {
    tracking?.finish(
      "cancelled",
      mapOf("errorLayer" to "lifecycle", "errorCode" to "CANCELLED"),
    )
  }
  try {
    // join does not rethrow the earlier switch's failure, so this only orders the two switches.
    previous?.join()
    // The switch counts as superseded if another binding replaced this pending one while waiting,
    // or the VPS connection context no longer equals the one captured for it.
    if (AccioWorkRuntime.activeBinding !== pending ||
      AccioWorkRuntime.instance.buildConnectionContext(RcLinkType.VPS) != context
    ) {
      cancel()
      return Result.failure<RemoteSpaceSnapshot>(CancellationException("VPS switch superseded"))
        .also { completed = true }
    }
    // The guard lambda holds only while the context is unchanged and the session state matches
    // pending. In addition, this pending switch must still be bound, or no binding may remain
    // while the VPS snapshot already shows the pending space.
    val synced = com.galnetra.work.space.synchronizeVpsSpace(
      pending.spaceId,
      { resumePendingVpsSwitchResult(tracking, pending) },
      {
        AccioWorkRuntime.instance.buildConnectionContext(RcLinkType.VPS) == context &&
          pending.matches(AccioWorkRuntime.sessionStateFlow.value) &&
          (
            AccioWorkRuntime.activeBinding === pending ||
              (
                AccioWorkRuntime.activeBinding == null &&
                  AccioWorkRuntime.instance.vpsManager.getSpaceSnapshot()?.identity == pending.spaceId
                )
            )
      },
    )
    // Checked again because the context can change while the sync suspends.
    if (AccioWorkRuntime.instance.buildConnectionContext(RcLinkType.VPS) != context) {
      cancel()
      return Result.failure<RemoteSpaceSnapshot>(CancellationException("VPS switch superseded"))
        .also { completed = true }
    }
    // With no binding left and the VPS already on the pending space, the current snapshot is
    // returned instead of synced.
    if (AccioWorkRuntime.activeBinding == null &&
        AccioWorkRuntime.instance.vpsManager.getSpaceSnapshot()?.identity == pending.spaceId
    ) {
      tracking?.finish(
        "success",
        mapOf(
          "actualSpaceKind" to SpaceTelemetry.spaceKind(pending.spaceId.teamId),
          "resolution" to
            if (tracking?.fields?.get("spaceSwitchSent") == "true") {
              "switch_vps"
            } else {
              "already_aligned"
            },
        ),
      )
      AccioWorkRuntime.instance.vpsManager.getSpaceSnapshot()!!.let {
        cancel()
        return Result.success(it).also { completed = true }
      }
    }
    // Another binding took over, so the synced result is returned without storing or applying
    // anything.
    if (AccioWorkRuntime.activeBinding !== pending) {
      cancel()
      return synced.also { completed = true }
    }
    // The snapshot is applied only when a switch request was actually sent. It is stored in both
    // cases.
    synced.getOrNull()?.let { snapshot ->
      AccioWorkRuntime.instance.completePendingSwitch(pending.accountKey, null)
      AppSpaceManager.storeSnapshotStorage(pending.accountKey, snapshot)
      if (tracking?.fields?.get("spaceSwitchSent") == "true") {
        AppSpaceManager.applySnapshot(
          pending.accountKey,
          snapshot,
        )
      }
      tracking?.finish(
        "success",
        mapOf(
          "actualSpaceKind" to SpaceTelemetry.spaceKind(snapshot.identity.teamId),
          "resolution" to
            if (tracking?.fields?.get("spaceSwitchSent") == "true") {
              "switch_vps"
            } else {
              "already_aligned"
            },
        ),
      )
    }
    // A failed sync stores nothing, and the error is logged so the App target stays as it was.
    synced.exceptionOrNull()?.let { error ->
      tracking?.finish(
        if (error is CancellationException) "cancelled" else "failure",
        SpaceTelemetry.errorFields(error),
      )
      DplLogger.logError(
        "AccioWork-Runtime",
        "[AppSpace] VPS switch failed; retaining App target: $error",
      )
    }
    cancel()
    return synced.also { completed = true }
  } finally {
    if (!completed) {
      cancel()
    }
  }
}
