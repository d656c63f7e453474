/*
 * On each Unit signal, sets tvDeviceName to the subtitle the activity resolves for its chat route,
 * and does nothing while the route is null.
 */
package com.galnetra.work.aichat

import kotlinx.coroutines.flow.FlowCollector

internal class DeviceNameCollector(
    private val activity: AIChatActivity,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        updateDeviceSubtitle(value)
    }

    private suspend fun updateDeviceSubtitle(value: Unit) {
        val route = activity.chatRoute ?: return
        activity.tvDeviceName.setText(activity.resolveDeviceSubtitle(route))
    }
}
