package com.galnetra.work.runtime

/**
 * Same call as loadPcDevicesOnStart; both only run AccioWorkRuntime.loadPcDevices.
 */
internal suspend fun loadPcDevicesOnReady() {
  AccioWorkRuntime.loadPcDevices()
}
