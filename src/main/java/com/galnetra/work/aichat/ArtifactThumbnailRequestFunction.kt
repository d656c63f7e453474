/*
 * Wraps the view model's artifactThumbnailRequest as a function value mapping each ArtifactRef to
 * the MarkdownImageSource it returns.
 */
package com.galnetra.work.aichat

import unnamed.ArtifactRef
import unnamed.MarkdownImageSource

private class ArtifactThumbnailRequestFunction(
    private val receiver: AIChatViewModel,
) : (ArtifactRef) -> MarkdownImageSource {
    override fun invoke(p1: ArtifactRef): MarkdownImageSource =
        receiver.artifactThumbnailRequest(p1)
}
