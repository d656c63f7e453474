/*
 * Downloads preview bytes for a path and link type through the session gateway, returning its
 * Result.
 */
package com.galnetra.work.aichat

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

internal suspend fun AIChatViewModel.artifactDownload(
    rcLinkType: RcLinkType,
    pathForRequest: String
): Result<ByteArray> =
    sessionGateway.downloadPreviewBytes(rcLinkType, pathForRequest)
