package com.galnetra.work.sdk.aichat.remote.model

/** One remote command sent to a device through the cloud relay. */
data class RemoteCommandRequest(
    val targetDeviceId: String,
    val event: String,
    val requestId: String,
    val params: Map<String, Any>,
    val timeout: Long,
)
