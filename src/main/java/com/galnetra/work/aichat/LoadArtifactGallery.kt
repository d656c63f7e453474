package com.galnetra.work.aichat

import com.galnetra.android.app.R
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import unnamed.ArtifactGalleryState
import unnamed.ArtifactRef

/**
     * Resolve every ref in [galleryRefs] and open the gallery at the tapped image by setting
     * [artifactState]. For VPS links the remote id is resolved first.
     *
     * Refs that fail to resolve are skipped; if none resolve, a download failure message is shown.
     */
    internal suspend fun AIChatViewModel.loadArtifactGallery(
        linkType: RcLinkType,
        cid: String,
        tappedIndex: Int,
        galleryRefs: List<ArtifactRef>,
    ) {
        val root = if (linkType == RcLinkType.VPS) resolveRemoteId(cid, linkType) else ""
        val items = resolveGalleryItems(galleryRefs, cid, linkType, root)
        val cachedItems = items.filterNotNull()
        // When nothing resolved, report the failure in the title instead of opening an empty
        // gallery.
        if (cachedItems.isEmpty()) {
            errorMessageData.value = AccioWorkRuntime.instance.getLocalizedString(R.string.work_file_download_failed)
            return
        }
        // Position of the tapped image among the resolved items only
        val cachedIndex = items.subList(0, tappedIndex).count { it != null }
        // Clamps when the tapped ref failed last: [A, null] tapped at 1 gives 1, clamped to 0.
        artifactState.value = ArtifactGalleryState(cachedItems, cachedIndex.coerceIn(0, cachedItems.size - 1))
    }
