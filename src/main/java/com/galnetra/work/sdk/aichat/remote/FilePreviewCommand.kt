package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse

/**
 * Passes deviceId, path and timeRange to filePreview unchanged and in order.
 */
suspend fun RemoteControlManager.filePreviewCommand(
    deviceId: String,
    path: String,
    timeRange: String,
): Result<RemoteCommandResponse> = filePreview(deviceId, path, timeRange)
