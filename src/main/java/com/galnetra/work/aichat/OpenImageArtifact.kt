package com.galnetra.work.aichat

import com.galnetra.android.app.R
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import unnamed.ArtifactRef

/**
     * Handle a single image artifact tap: resolve the VPS remote id if needed, fetch the
     * artifact's local file and publish its path, or show a download failure message.
     */
    suspend fun AIChatViewModel.openImageArtifact(
        linkType: RcLinkType,
        cid: String,
        ref: ArtifactRef,
    ) {
        // Only VPS requests resolve the remote id as root; other link types skip that call.
        val root = if (linkType == RcLinkType.VPS) resolveRemoteId(cid, linkType) else ""
        val request = artifactRepository.createRequest(cid, linkType, ref, root)
        val path = artifactRepository.getLocalFile(request)
        if (path != null) {
            // On success the local file path is published through statusText.
            openArtifactPath.value = path
        } else {
            // Failure goes to conversationTitle, the same channel loadArtifactGallery uses.
            errorMessageData.value = AccioWorkRuntime.instance.getLocalizedString(R.string.work_file_download_failed)
        }
    }
