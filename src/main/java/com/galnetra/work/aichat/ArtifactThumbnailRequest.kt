/*
 * Builds an image source for an artifact thumbnail, or null when it cannot. Non-VPS links resolve
 * to a local file, with the CDN URL set on the ref. VPS links split the artifact path against the
 * conversation's remote id into two workspace parts.
 */
package com.galnetra.work.aichat

import com.galnetra.work.aichat.components.markdown.items.image.ImageSource
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.alibaba.intl.android.picture.ScrawlerManager
import unnamed.ArtifactRef
import unnamed.FilePathUtil
import unnamed.WorkStringUtils

internal suspend fun AIChatViewModel.artifactThumbnailRequest(
    cid: String,
    ref: ArtifactRef,
    linkType: RcLinkType,
    cdn: String?
): ImageSource? {
    // An empty conversation id or a blank resolved path gives no thumbnail at all.
    if (cid.isEmpty() || WorkStringUtils.isBlankOrEmpty(ref.resolvedPath)) return null
    if (linkType != RcLinkType.VPS) {
        val downloadRequest = artifactRepository.createRequest(
            conversationId = cid,
            linkType = linkType,
            ref = ref.withCdnUrl(cdn),
            workspaceRoot = ""
        )
        // If no local file is found for the request, the result is null rather than a remote
        // fallback.
        val localFile = artifactRepository.getLocalFile(downloadRequest) ?: return null
        return ImageSource.RemoteUrl(ScrawlerManager.wrapFile(localFile))
    }
    val remoteId = resolveRemoteId(cid, linkType)
    val split = FilePathUtil.splitWorkspacePath(ref.resolvedPath, remoteId)
    // Both halves of the split must be non-blank; if either is blank, there is no VPS thumbnail.
    if (WorkStringUtils.isBlankOrEmpty(split.first) || WorkStringUtils.isBlankOrEmpty(split.second)) return null
    return ImageSource.VpsWorkspace(split.first, split.second)
}
