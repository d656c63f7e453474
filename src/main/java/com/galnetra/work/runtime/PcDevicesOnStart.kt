package com.galnetra.work.runtime

/**
 * Identical to loadPcDevicesOnReady; both only run AccioWorkRuntime.loadPcDevices.
 */
internal suspend fun loadPcDevicesOnStart() {
  AccioWorkRuntime.loadPcDevices()
}
