/*
 * Publishes a chat snapshot as a share: the snapshot is serialized to JSON and sent with the
 * conversation context to the share API on the IO dispatcher. The response is checked before its
 * id and normalized URL are returned, and any failure comes back as a failed Result, not an
 * exception.
 */
package com.galnetra.work.sdk.aichat.share

import com.alibaba.fastjson.JSON
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.SdkConstants
import unnamed.ShareApiWorker
import unnamed.ShareResult
import unnamed.ShareUrlNormalizer

class ShareService {
    private val api: ShareApi = ShareApiWorker()

    /**
     * runCatching turns each thrown ShareException, and any other error, into Result.failure.
     */
    suspend fun createShare(snapshot: ShareSnapshot, ctx: ShareCreateOptions): Result<ShareResult> = withContext(Dispatchers.IO) {
        runCatching {
            val snapshotJson = JSON.toJSONString(snapshot)
            val wrap = api.create(
                ctx.conversationId,
                ctx.sourceMessageId.orEmpty(),
                ctx.bizType,
                ctx.title,
                snapshot.kind,
                snapshotJson,
                "ACCIO_MOBILE",
                SdkConstants.getRegionName(),
            )
            // A null response is reported as NETWORK_ERROR; otherwise the server's retCode and
            // retMsg are passed on.
            if (wrap == null || !wrap.isApiSuccess) {
                throw ShareException(
                    code = wrap?.retCode ?: "NETWORK_ERROR",
                    message = wrap?.retMsg ?: "share.create failed",
                )
            }
            val data = wrap.dataJsonObject.getJSONObject("data")
                ?: throw ShareException(code = "PARSE_ERROR", message = "share.create empty data")
            // Absent fields become empty strings, so the single check below rejects both absent
            // and empty values.
            val sid = data.getString("shareId") ?: ""
            val rawUrl = data.getString("shareUrl") ?: ""
            if (sid.isEmpty() || rawUrl.isEmpty()) {
                throw ShareException(code = "PARSE_ERROR", message = "share.create missing shareId/shareUrl")
            }
            val normalized = ShareUrlNormalizer.normalizeShareUrl(rawUrl)
            ShareResult(shareId = sid, shareUrl = normalized)
        }
    }
}
