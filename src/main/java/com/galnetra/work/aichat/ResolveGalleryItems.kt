package com.galnetra.work.aichat

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import unnamed.ArtifactRef
import unnamed.GalleryLauncher

/**
 * Resolve all refs in [galleryRefs] concurrently. The result keeps the order of [galleryRefs];
 * `null` entries could not be resolved, so indices stay stable and the tapped image can still be
 * mapped to the correct gallery position.
 */
internal suspend fun AIChatViewModel.resolveGalleryItems(
        galleryRefs: List<ArtifactRef>,
        cid: String,
        linkType: RcLinkType,
        root: String,
    ): List<GalleryLauncher.Image?> {
        // coroutineScope waits for every async child; if one resolution throws, the siblings are
        // cancelled and the exception reaches the caller.
        return coroutineScope {
            galleryRefs
                .map { ref -> async { resolveGalleryItem(cid, linkType, root, ref) } }
                .awaitAll()
        }
    }
