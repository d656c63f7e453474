/*
 * Reduces a device list to total and online counts, labelling discovery FOUND only when at least
 * one device is online.
 */
package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice

internal object RcDeviceDiscoveryAnalytics {
    enum class DiscoveryResult {
        FOUND, EMPTY
    }

    data class Summary(
        val deviceCount: Int,
        val onlineCount: Int,
        val discoveryResult: DiscoveryResult,
    )

    fun summarizeDevices(devices: List<RcPcDevice>): Summary {
        val onlineCount = devices.count { it.online }
        /**
         * Example: three devices, none online, gives Summary(3, 0, EMPTY).
         */
        return Summary(
            deviceCount = devices.size,
            onlineCount = onlineCount,
            discoveryResult = if (onlineCount > 0) DiscoveryResult.FOUND else DiscoveryResult.EMPTY,
        )
    }
}
