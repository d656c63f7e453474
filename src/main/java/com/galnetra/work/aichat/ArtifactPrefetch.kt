/*
 * Gives back whatever resolveRemoteId returns for the given path and link type.
 */
package com.galnetra.work.aichat

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

internal suspend fun AIChatViewModel.artifactPrefetch(
    filePath: String,
    rcLinkType: RcLinkType
): String = resolveRemoteId(filePath, rcLinkType)
