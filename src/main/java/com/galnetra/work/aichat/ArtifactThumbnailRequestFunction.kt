package com.galnetra.work.aichat

import unnamed.ArtifactRef
import unnamed.ArtifactThumbnailRequest

/**
 * Function form of artifactThumbnailRequest, mapping an ArtifactRef to its thumbnail request.
 */
private class ArtifactThumbnailRequestFunction(
    private val receiver: AIChatViewModel,
) : (ArtifactRef) -> ArtifactThumbnailRequest {
    override fun invoke(p1: ArtifactRef): ArtifactThumbnailRequest =
        receiver.artifactThumbnailRequest(p1)
}
