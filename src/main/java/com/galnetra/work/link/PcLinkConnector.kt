/*
 * Brings up the websocket link to the selected PC and waits until it can carry commands. connect
 * starts a connection only for an online, paired device that has no live or pending socket.
 * ensureWsReady, which ensureCommandReady also uses, first resolves and records a target device
 * id. It then polls every 300 ms for up to 30 s until the socket is Connected, home is ready and
 * the PC link is up, and fails early if the device drops, changes or the socket fails. All state
 * is read from the shared AccioWorkRuntime.
 */
package com.galnetra.work.link

import com.galnetra.android.app.R
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import unnamed.LinkContext
import unnamed.PcDeviceStatus

internal class PcLinkConnector : LinkConnector {
    override fun connect(reason: LinkReason) {
        val runtime = AccioWorkRuntime
        val pcDevice = runtime.deviceState.value ?: return
        if (!PcDeviceStatus.isDeviceOnlineAndPaired(pcDevice)) return
        val state = runtime.pcManager.getConnectionState().value
        // A connected, connecting or reconnecting socket is kept as it is; only the device version
        // is applied to it.
        if (state is WsConnectionState.Connected || state is WsConnectionState.Connecting || state is WsConnectionState.Reconnecting) {
            runtime.pcManager.applyDeviceVersion(pcDevice)
            return
        }
        runtime.ensureWsConnected()
    }

    override suspend fun ensureCommandReady(reason: LinkReason): Result<LinkContext> = ensureWsReady(reason)

    /**
     * A timeout yields null and becomes a failure with the unavailable message, while cancellation
     * is rethrown so it is not swallowed into a Result.
     */
    override suspend fun ensureWsReady(reason: LinkReason): Result<LinkContext> = runCatching {
        withTimeoutOrNull(CONNECT_TIMEOUT_MS) { awaitPcWsReady(reason) }
            ?: throw IllegalStateException(unavailableMessage())
    }.onFailure { if (it is CancellationException) throw it }

    // Polls until the selected PC's websocket is connected and the PC link is ready.
    private suspend fun awaitPcWsReady(reason: LinkReason): LinkContext {
        val runtime = AccioWorkRuntime
        // Only the outer 30 s timeout bounds this wait for a device.
        while (runtime.deviceState.value == null) {
            delay(POLL_INTERVAL_MS)
        }
        val initialTarget = resolveTarget()
        // If the link is already ready, no connection is started.
        if (initialTarget.wsReady) return initialTarget
        runtime.ensureWsConnected()
        while (true) {
            // Binding can change while waiting, so it is checked again on every poll.
            if (runtime.isDeviceBound(initialTarget.targetDeviceId)) {
                throw IllegalStateException("PC space differs from the App space")
            }
            val pcDevice = runtime.deviceState.value
            // Fails if the device is no longer online and paired, its positive id differs from the
            // target, or the manager was retargeted; an id of 0 or below skips the id comparison.
            if (
                !PcDeviceStatus.isDeviceOnlineAndPaired(pcDevice) ||
                pcDevice?.deviceId?.takeIf { it > 0L }?.toString().let { it != null && it != initialTarget.targetDeviceId } ||
                initialTarget.manager.getTargetDeviceId() != initialTarget.targetDeviceId
            ) {
                throw IllegalStateException(unavailableMessage())
            }
            when (val state = initialTarget.manager.getConnectionState().value) {
                is WsConnectionState.Connected -> {
                    // Connected alone is not enough; without home readiness and a PC link the loop
                    // keeps polling.
                    if (runtime.getHomeReady().value && runtime.isLinkConnected(RcLinkType.PC)) {
                        return initialTarget.copy(commandReady = true, wsReady = true)
                    }
                }
                is WsConnectionState.Failed -> throw IllegalStateException(state.reason)
                else -> Unit
            }
            delay(POLL_INTERVAL_MS)
        }
    }

    private fun resolveTarget(): LinkContext {
        val runtime = AccioWorkRuntime
        val manager = runtime.pcManager
        val pcDevice = runtime.deviceState.value
        if (pcDevice == null || !PcDeviceStatus.isDeviceOnlineAndPaired(pcDevice)) {
            throw IllegalStateException(unavailableMessage())
        }
        if (!runtime.canSelectDevice(pcDevice, "ensure_command_ready")) {
            throw IllegalStateException(runtime.regionMismatchMessage(pcDevice.packageRegion))
        }
        // The device's positive id wins; for example, with deviceId 0 and a manager id of "42" the
        // target becomes "42".
        val targetDeviceId = pcDevice.deviceId.takeIf { it > 0L }?.toString()
            ?: manager.getTargetDeviceId().takeIf { !it.isNullOrBlank() }
            ?: throw IllegalStateException(unavailableMessage())
        if (runtime.isDeviceBound(targetDeviceId)) {
            throw IllegalStateException("PC space differs from the App space")
        }
        // Storing the id lets awaitPcWsReady detect later retargeting.
        manager.updateTargetDeviceId(targetDeviceId)
        return LinkContext(
            linkType = RcLinkType.PC,
            manager = manager,
            targetDeviceId = targetDeviceId,
            commandReady = runtime.getHomeReady().value && runtime.isLinkConnected(RcLinkType.PC),
            wsReady = runtime.getHomeReady().value && runtime.isLinkConnected(RcLinkType.PC),
        )
    }

    /**
     * Picks the unpaired or the disconnected message from the current device state.
     */
    private fun unavailableMessage(): String {
        val runtime = AccioWorkRuntime
        return runtime.getLocalizedString(
            if (PcDeviceStatus.isUnpaired(runtime.deviceState.value)) {
                R.string.work_chat_device_unpaired_message
            } else {
                R.string.work_chat_device_disconnected_message
            },
        )
    }

    companion object {
        /**
         * A 30 000 ms cap with 300 ms polls allows about 100 checks.
         */
        const val CONNECT_TIMEOUT_MS = 30_000L
        const val POLL_INTERVAL_MS = 300L
    }
}
