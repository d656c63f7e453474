/*
 * Interface for reaching artifact files: it checks availability and currency, fetches or looks up
 * cached local paths, and builds requests from conversation artifact references.
 */
package com.galnetra.work.aichat.components.artifacts

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import unnamed.ArtifactFileRequest
import unnamed.ArtifactRef

interface ArtifactFileAccess {
    fun isAvailable(): Boolean

    fun isCurrent(request: ArtifactFileRequest): Boolean

    suspend fun getLocalFile(request: ArtifactFileRequest): String?

    fun findCachedFile(request: ArtifactFileRequest): String?

    fun createRequest(
        conversationId: String,
        linkType: RcLinkType,
        ref: ArtifactRef,
        workspaceRoot: String
    ): ArtifactFileRequest
}
