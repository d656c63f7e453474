package com.galnetra.work.runtime

import com.galnetra.work.sdk.aichat.remote.model.AppSpaceId
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.galnetra.work.session.AccioWorkServices
import unnamed.AppSpaceManager
import unnamed.SpaceSnapshotCache

private suspend fun AccioWorkRuntime.selectAppSpace(
    accountId: String,
    target: AppSpaceId,
    force: Boolean,
): Result<AccioWorkRuntime.AppSpaceResult> = runCatching {
    val a = instance
    // Switching is allowed only while no other switch holds isReady and the account is unchanged;
    // otherwise the Result carries the check failure.
    val canSwitch = !isReady && currentAccountId(a) == accountId
    check(canSwitch) { "Space switch unavailable" }
    handleAccountChange()
    AccioWorkServices.linkCoordinator.reset()
    refreshJob?.cancel()
    refreshJob = null
    val generation = AppSpaceManager.beginSpaceSwitch(accountId, target)
    val targetDeviceId = a.pcManager.targetDeviceId
    // The device id is kept only while the PC link reports Connected, so an idle PC yields a null
    // session.
    val session = targetDeviceId.takeIf {
        a.pcManager.connectionState.value is WsConnectionState.Connected
    }
    val snapshot = SpaceSnapshotCache(accountId, target, targetDeviceId = session).also { pendingSession = it }
    isReady = true
    activeRequest = null
    /** VPS link type snapshot before teardown. */
    val vpsWasSelected = activeLinkType() == RcLinkType.VPS
    try {
        pendingSnapshot.values.forEach { it.cancel() }
        pendingSnapshot.clear()
        activeBinding.clear()
        instance.applyReadyState(false)
        instance.pcManager.reset()
        instance.vpsManager.reset()
        AppSpaceManager.selectSpaceByUser(accountId, generation, target)
        instance.bindSpace(accountId, target, force)
        instance.resetSpaceState()
        AppSpaceManager.clearSpaceStateIfCurrent(generation)
        instance.clearAgentResults()
        val refresh = instance.refreshSession()
        instance.cancelAgentsJob()
        val connect = instance.connectInFlight
        // The in-flight connect is awaited only if VPS was the active link before teardown; its
        // failure goes back in the result rather than being thrown.
        val failure = if (!vpsWasSelected || connect == null) null else connect.await().exceptionOrNull()
        refresh?.join()
        val b = instance
        // A concurrent switch or account change after teardown makes this one fail as superseded.
        if (currentAccountId(b) == accountId && b.sessionStateFlow.value.spaceId == target) {
            AccioWorkRuntime.AppSpaceResult(target, failure, snapshot.targetDeviceId != null, vpsWasSelected)
        } else error("Space switch superseded")
    } finally {
        val b = instance
        isReady = false
        // Identity check, so a newer switch's pending session is left in place.
        if (pendingSession === snapshot) pendingSession = null
        AppSpaceManager.clearSpaceStateIfCurrent(generation)
        resetLink(b, RcLinkType.PC)
        resetLink(b, RcLinkType.VPS)
    }
}
