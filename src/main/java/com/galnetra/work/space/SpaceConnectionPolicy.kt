/*
 * Decides when the app's space must be pushed to the VPS link, and runs that switch while
 * rejecting stale or mismatched results. Also looks up a PC device that is both online and paired.
 */
package com.galnetra.work.space

import com.galnetra.work.sdk.aichat.remote.model.AppSpaceId
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import unnamed.AppSpaceState
import java.util.concurrent.CancellationException

/**
 * True only when the app state is active, not switching or pending, differs from the observed
 * space, and the VPS link is selected. An equal observed ID gives false even on VPS.
 */
internal fun isVpsSwitchNeeded(
    state: AppSpaceState,
    observed: AppSpaceId,
    selected: RcLinkType,
): Boolean = state.isActive &&
    !state.isSwitching &&
    !state.isPending &&
    state.spaceId != observed &&
    selected == RcLinkType.VPS

// Any failure, including a superseded switch, is returned as a failed Result
internal suspend fun synchronizeVpsSpace(
    target: AppSpaceId,
    switchSpace: suspend () -> Result<RemoteSpaceSnapshot>,
    isCurrent: () -> Boolean,
): Result<RemoteSpaceSnapshot> {
    return try {
        // These checks run both before and after the suspending switch, so cancellation or
        // supersession during the switch is caught. The catch below also captures the cancellation
        // thrown by ensureActive, so the caller gets it as a failed Result.
        currentCoroutineContext().ensureActive()
        if (!isCurrent()) throw CancellationException("VPS switch superseded")
        val snapshot = switchSpace().getOrThrow()
        currentCoroutineContext().ensureActive()
        if (!isCurrent()) throw CancellationException("VPS switch superseded")
        // A switch that reports a different space than the target counts as a failure even though
        // it succeeded remotely.
        if (snapshot.identity != target) {
            throw IllegalStateException("VPS space differs from App target")
        }
        Result.success(snapshot)
    } catch (t: Throwable) {
        Result.failure(t)
    }
}

/**
 * Returns the first match in list order. Returns null if no device with that ID is both online and
 * paired.
 */
internal fun findOnlinePairedDevice(
    deviceId: Long,
    devices: List<RcPcDevice>,
): RcPcDevice? = devices.firstOrNull { it.deviceId == deviceId && it.online && it.paired }
