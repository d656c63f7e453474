/*
 * Flags a pending VPS switch as actually sent, in the runtime tracker and in the optional
 * telemetry fields. It then asks the VPS manager to switch to the pending space and returns that
 * result unchanged.
 */
package com.galnetra.work.runtime

import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.space.SpaceTelemetry
import unnamed.PendingSwitch
import unnamed.WorkspaceRuntimeTracker

internal suspend fun resumePendingVpsSwitchResult(
  tracking: SpaceTelemetry.SpaceTelemetryTracker?,
  pending: PendingSwitch,
): Result<RemoteSpaceSnapshot> {
  WorkspaceRuntimeTracker.recordSyncDecision("vps", "switch_vps", "mismatch")
  // The spaceSwitchSent flag is what resumePendingVpsSwitchTask reads later to report "switch_vps"
  // rather than "already_aligned".
  tracking?.fields?.putAll(
    mapOf(
      "spaceSwitchSent" to "true",
      "path" to "space_switch",
      "resolution" to "switch_vps",
    ),
  )
  return AccioWorkRuntime.instance.vpsManager.switchSpace(
    pending.spaceId,
    pending.forceSwitch,
  )
}
