/*
 * Forwards file preview work to the shared session gateway: preparing a preview, downloading its
 * bytes and, through the runtime, describing errors. It also checks whether a PC link needs the PC
 * device to be online, and looks up the workspace root path of a VPS conversation. The gateways
 * are read from AccioWorkServices on every access, so the view model keeps no state of its own.
 */
package com.galnetra.work.aichat.filepreview

import androidx.lifecycle.ViewModel
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.workspace.PreparedPreview
import com.galnetra.work.session.AccioWorkPcDeviceGateway
import com.galnetra.work.session.AccioWorkServices
import com.alibaba.fastjson.JSON
import kotlin.Result
import unnamed.FilePreviewInput

internal class FilePreviewViewModel : ViewModel() {
    private val pcDeviceGateway: AccioWorkPcDeviceGateway
        get() = AccioWorkServices.pcDeviceGateway

    suspend fun preparePreview(input: FilePreviewInput): Result<PreparedPreview> {
        return AccioWorkServices.sessionGateway.preparePreview(input)
    }

    suspend fun downloadPreviewBytes(linkType: RcLinkType, downloadUrl: String): Result<ByteArray> {
        return AccioWorkServices.sessionGateway.downloadPreviewBytes(linkType, downloadUrl)
    }

    /**
     * True only for a PC link whose device reports offline; any other link type returns false.
     */
    fun isPcConnectionRequired(linkType: RcLinkType): Boolean {
        return linkType == RcLinkType.PC && !pcDeviceGateway.isOnline()
    }

    fun describeError(error: Throwable): String {
        return AccioWorkRuntime.describeError(error)
    }

    suspend fun fetchVpsWorkspaceRoot(conversationId: String): String {
        // A blank id skips the gateway call and returns the same empty string as a failure.
        if (conversationId.isBlank()) return ""
        return runCatching {
            val detail = AccioWorkServices.sessionGateway.getConversationDetail(
                RcLinkType.VPS,
                conversationId,
            )
            val result = detail.getOrNull()?.data?.result ?: return ""
            // Serializing the result to JSON text and parsing it back gives an object whose path
            // field can be read, whatever type the result has.
            val json = JSON.parseObject(JSON.toJSONString(result))
            json?.getString("path")?.trim() ?: ""
        }.getOrDefault("")
    }
}
