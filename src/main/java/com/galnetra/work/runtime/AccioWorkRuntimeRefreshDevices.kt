package com.galnetra.work.runtime

import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import unnamed.BadgeCountsState
import unnamed.EventTracker

/**
 * Failures from the delegate's result are tracked as refresh_devices_failed; exceptions, including
 * a missing delegate, are tracked as refresh_devices_crashed.
 */
private suspend fun refreshDevices(autoConnect: Boolean) {
    val runtime = AccioWorkRuntime.instance
    // A caller that is not the session owner returns here without tracking any event.
    if (!checkSessionOwner(runtime, "refreshDevices")) return
    trackEvent(runtime, "refresh_devices_start", detail = "autoConnect=$autoConnect")
    runCatching {
        val refreshDelegate = featureRefreshDelegate()
            ?: error("Feature refresh delegate is not installed")
        refreshDelegate.refreshDevices().resultWithoutFallback().fold(
            onSuccess = { devices ->
                val mergedDevices = runtime.mergeDevices(devices)
                val onlineCount = mergedDevices.count { it.online }
                val pairedCount = mergedDevices.count { it.paired }
                trackEvent(
                    runtime,
                    "refresh_devices_success",
                    detail = "total=${mergedDevices.size} online=$onlineCount paired=$pairedCount",
                )
                if (autoConnect) {
                    runtime.storeDevices(mergedDevices)
                    val selectedDevice = activeLinks.value
                    // Logs 0 when nothing is selected.
                    trackEvent(runtime, "refresh_devices_after_pick", detail = "selected=${selectedDevice?.deviceId ?: 0}")
                }
                runtime.updateDeviceCache(mergedDevices)
                linkDeviceIds.value = mergedDevices
                activeLinks.value?.let {
                    // The device version is applied before switchDevice decides whether the
                    // current device may stay.
                    runtime.pcManager.applyDeviceVersion(it)
                }
                val currentDevice = activeLinks.value
                val switchAllowed = currentDevice == null ||
                    switchDevice(runtime, currentDevice, reason = "device_refresh")
                if (switchAllowed && autoConnect) {
                    // Reached only when autoConnect is set and switchDevice allowed it or nothing
                    // is selected; an offline selection does nothing here.
                    if (currentDevice != null && currentDevice.online) {
                        val deviceId = currentDevice.deviceId.toString()
                        logState(
                            "refresh_devices_selected_online",
                            currentDevice.deviceId,
                            "selectedPaired=${currentDevice.paired}",
                        )
                        // With the socket already connected, this only publishes the device and
                        // never reconnects.
                        if (runtime.pcManager.isWsConnected()) {
                            trackEvent(runtime, "refresh_devices_skip_session_kicked", currentDevice.deviceId)
                            notifyDeviceChanged(runtime, currentDevice)
                        } else if (currentDevice.paired) {
                            val existingState = runtime.pcManager.connectionState.value
                            // Connected, Connecting and Reconnecting all count as active, so a
                            // second connection is never started while one is underway.
                            val needsConnect = existingState !is WsConnectionState.Connected &&
                                existingState !is WsConnectionState.Connecting &&
                                existingState !is WsConnectionState.Reconnecting
                            if (needsConnect) {
                                trackEvent(runtime, "refresh_devices_restore_paired_connect_ws", currentDevice.deviceId)
                                // The selection and Paired state are published before connecting
                                // so listeners see them during the connect.
                                activeLinks.value = currentDevice
                                activeNotice.value = PairingState.Paired
                                notifyDeviceChanged(runtime, currentDevice)
                                // Pending flows are reset only when no PC devices have been loaded
                                // yet.
                                if (pcDevices.value.isEmpty()) {
                                    resetPendingFlows(runtime, deviceId)
                                }
                                EventTracker.logCustomEvent(
                                    ":::accio_remote.auto_restore",
                                    mapOf(
                                        "deviceId" to currentDevice.deviceId.toString(),
                                        "deviceName" to currentDevice.deviceName,
                                        "isDeviceOnline" to currentDevice.online.toString(),
                                    ),
                                )
                                // A device that is already bound skips the connect and the reloads
                                // below.
                                if (!runtime.isDeviceBound(deviceId)) {
                                    runtime.pcManager.connectDevice(
                                        currentDevice.deviceId,
                                        currentDevice.utdid,
                                        deviceVersion = currentDevice.pcVersion,
                                    )
                                    // The per-device data reloads run after connectDevice is
                                    // called.
                                    runtime.restartAgentsLoad()
                                    syncDeviceState(runtime)
                                    runtime.refreshModels()
                                    runtime.refreshConversationCounts()
                                    runtime.refreshDeviceSettings()
                                    runtime.refreshSpaceInfo()
                                }
                            } else {
                                // The socket is already active, so the connect is skipped but the
                                // per-device data is still reloaded.
                                logState(
                                    "refresh_devices_skip_ws_already_active",
                                    currentDevice.deviceId,
                                    "ws=$existingState",
                                )
                                notifyDeviceChanged(runtime, currentDevice)
                                if (pcDevices.value.isEmpty()) {
                                    resetPendingFlows(runtime, deviceId)
                                }
                                runtime.restartAgentsLoad()
                                syncDeviceState(runtime)
                                runtime.refreshModels()
                                runtime.refreshConversationCounts()
                                runtime.refreshDeviceSettings()
                                runtime.refreshSpaceInfo()
                            }
                        } else {
                            // 设备在线但未配对：已有任务在进行则跳过，否则自动配对重连
                            val recoverActive = pcRecoverJob?.isActive == true
                            // A running recover job is left alone so pairing is not started twice.
                            if (recoverActive) {
                                trackEvent(runtime, "refresh_devices_skip_unpaired_while_active", currentDevice.deviceId)
                            } else {
                                trackEvent(runtime, "refresh_devices_auto_pair_unpaired_online", currentDevice.deviceId)
                                // The current session is closed before a new PC connect is
                                // requested.
                                runtime.pcManager.closeSession()
                                requestPcConnect(runtime, currentDevice.deviceId)
                            }
                        }
                    } else if (currentDevice == null) {
                        trackEvent(runtime, "refresh_devices_no_selected_device")
                        // Pending links keep the cached home snapshot; otherwise all device-scoped
                        // state is cleared.
                        if (pendingLinkCount(runtime) > 0) {
                            runtime.restoreCachedHomeSnapshot()
                        } else {
                            pcReady.value = emptyList()
                            excludedKeys.value = emptySet()
                            pcDevices.value = emptyList()
                            cachedSessionState.value = emptyMap()
                            snapshotEvents.value = emptyMap()
                            linkSessions.value = emptyMap()
                            selectedPcEvents.value = ConnectionFlags()
                        }
                        // Badge counts reset in both branches.
                        badgeCounts.value = BadgeCountsState.initial()
                    }
                }
            },
            onFailure = { error ->
                trackEvent(runtime, "refresh_devices_failed", detail = "message=${error.message.orEmpty()}")
            },
        )
    }.onFailure { error ->
        trackEvent(runtime, "refresh_devices_crashed", detail = "message=${error.message.orEmpty()}")
    }
}
