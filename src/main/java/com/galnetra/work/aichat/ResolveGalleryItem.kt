/*
 * Resolves one artifact ref to a gallery image through resolveGalleryImage; a null result marks a
 * ref that could not be resolved.
 */
package com.galnetra.work.aichat

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import unnamed.ArtifactRef
import unnamed.GalleryLauncher

internal suspend fun AIChatViewModel.resolveGalleryItem(
        cid: String,
        linkType: RcLinkType,
        root: String,
        ref: ArtifactRef,
    ): GalleryLauncher.Image? {
        return resolveGalleryImage(cid, linkType, root, ref)
    }
