package com.galnetra.work.aichat

import com.galnetra.work.runtime.CachedPcDevice
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice

// Combine transform that only signals that either source changed.
private suspend fun observeDeviceNoOp(
    device: RcPcDevice,
    cached: CachedPcDevice,
) {
}
