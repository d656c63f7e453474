/*
 * Prepares file previews and downloads preview bytes over HTTP. For VPS links, prepare reads the
 * file straight from the workspace client and wraps the bytes. For other links, prepareViaCommand
 * sends a download command under a timeout and takes a downloadUrl from the command's inline
 * reply, or else from the shared FilePreviewResultBus. downloadBytes then fetches such a URL.
 * Telemetry is opened and finished around the command path, the download and the missing-params
 * failure, each closed with its Result.
 */
package com.galnetra.work.sdk.aichat.remote.workspace

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode
import com.galnetra.work.sdk.aichat.remote.telemetry.WorkTelemetry
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import unnamed.FilePreviewResultBus
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient as HttpClient
import okhttp3.Request as HttpRequest

/**
 * File preview routed by link type: VPS reads the file bytes from the workspace;
 * other links obtain a downloadUrl via a remote command.
 */
internal class FilePreviewController(
    private val linkType: RcLinkType,
    private val workspace: RcWorkspaceClient,
    private val sendFileDownload: suspend (requestId: String, conversationId: String, fileName: String) -> Result<RemoteCommandResponse>,
) {
    /**
     * Built on first use and then reused by every download; the ten-minute read timeout leaves
     * room for slow transfers of large files.
     */
    private val httpClient: HttpClient by lazy { createHttpClient() }
    private fun createHttpClient(): HttpClient {
        return HttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.MINUTES)
            .build()
    }

    /**
     * Runs the blocking OkHttp call on the IO dispatcher and turns any exception into a failed
     * Result instead of throwing.
     */
    suspend fun downloadBytes(downloadUrl: String): Result<ByteArray> =
        withContext(Dispatchers.IO) {
            // toHttpUrlOrNull gives null for an unparseable URL, so telemetry then records a null
            // host rather than failing.
            val call = WorkTelemetry.beginRequest(
                apiName = "file_preview.download",
                linkType = linkType,
                transport = "http",
                method = "GET",
                extra = mapOf("endpointHost" to downloadUrl.toHttpUrlOrNull()?.host),
            )
            runCatching {
                val request = HttpRequest.Builder()
                    .url(downloadUrl)
                    .get()
                    .build()
                val response = httpClient.newCall(request).execute()
                // use closes the response and its body on both the success and the exception
                // paths.
                response.use {
                    if (!it.isSuccessful) {
                        // A non-2xx status becomes the error code, so a 404 fails with code "404"
                        // and message "download 404".
                        throw RemoteCommandException(it.code.toString(), "download ${it.code}")
                    }
                    // A response with no body yields an empty array, not a failure.
                    it.body?.bytes() ?: ByteArray(0)
                }
            }.also { result ->
                call.finish(result, responseSize = result.getOrNull()?.size?.toLong())
            }
        }

    /**
     * Returns null rather than throwing, so the caller falls back to waiting on the result bus.
     */
    private fun extractDownloadUrl(result: Any?): String? {
        val json = result ?: return null
        return try {
            // Values that are not already a JSONObject are serialized and parsed back, so maps and
            // beans with a downloadUrl property also work; a value that fails to parse lands in
            // the catch.
            val obj = (json as? JSONObject) ?: JSON.parseObject(JSON.toJSONString(json))
            obj.getString("downloadUrl")?.takeIf { it.isNotBlank() }
        } catch (_: Throwable) {
            null
        }
    }

    suspend fun prepare(
        conversationId: String,
        fileName: String,
        root: String = "",
        path: String = "",
        timeoutMs: Long = 60_000L,
    ): Result<PreparedPreview> {
        // Non-VPS links ignore root and path entirely.
        if (linkType != RcLinkType.VPS) {
            return prepareViaCommand(conversationId, fileName, timeoutMs)
        }
        // Both values are required; telemetry records which one was blank before the
        // INVALID_PARAMS failure is returned.
        if (root.isBlank() || path.isBlank()) {
            val call = WorkTelemetry.beginRequest(
                apiName = "file_preview.prepare",
                linkType = linkType,
                transport = "http",
                method = "GET",
                conversationId = conversationId,
                extra = mapOf(
                    "rootBlank" to root.isBlank(),
                    "pathBlank" to path.isBlank(),
                ),
            )
            return Result.failure<PreparedPreview>(
                RemoteCommandException(
                    RemoteErrorCode.INVALID_PARAMS.code,
                    "workspace preview missing params: root=${root.isBlank()} path=${path.isBlank()}",
                ),
            ).also { call.finish(it) }
        }
        // Workspace failures pass through unchanged; this path records no telemetry here.
        return workspace.readFileBytes(root, path)
            .map { PreparedPreview.Bytes(it) }
    }

    private suspend fun prepareViaCommand(
        conversationId: String,
        fileName: String,
        timeoutMs: Long,
    ): Result<PreparedPreview> {
        // The random id lets the bus listener match results for this particular request.
        val requestId = UUID.randomUUID().toString()
        val call = WorkTelemetry.beginRequest(
            apiName = "file_preview.prepare",
            linkType = linkType,
            transport = "remote_command_ws",
            method = "DOWNLOAD",
            requestId = requestId,
            conversationId = conversationId,
        )
        return runCatching {
            // A timeout yields null, which the elvis operator below turns into a NETWORK_ERROR
            // failure.
            withTimeoutOrNull(timeoutMs) {
                coroutineScope {
                    // Listen for the asynchronous result before sending the command
                    val deferred = async {
                        FilePreviewResultBus.resultFlow.first {
                            // A bus result with a blank requestId is accepted on conversation and
                            // file name alone, so it can satisfy any pending request for the same
                            // file.
                            it.conversationId == conversationId &&
                                it.fileName == fileName &&
                                (it.requestId.isBlank() || it.requestId == requestId)
                        }
                    }
                    // A failed send is rethrown by getOrThrow, which cancels the listener and
                    // reports the send error without waiting on the bus.
                    val inlineUrl =
                        sendFileDownload(requestId, conversationId, fileName).getOrThrow().data?.result
                            ?.let { extractDownloadUrl(it) }
                    // A URL in the direct reply wins, and the bus listener is cancelled so it does
                    // not keep collecting.
                    if (inlineUrl != null) {
                        deferred.cancel()
                        return@coroutineScope PreparedPreview.Url(inlineUrl)
                    }
                    val r = deferred.await()
                    if (r.success) {
                        r.downloadUrl?.takeIf { it.isNotBlank() }?.let {
                            return@coroutineScope PreparedPreview.Url(it)
                        }
                    }
                    // A failed result, or a successful one without a usable URL, falls back to
                    // EXECUTION_ERROR and a generic message when the bus gave none.
                    throw RemoteCommandException(
                        r.errorCode ?: RemoteErrorCode.EXECUTION_ERROR.code,
                        r.errorMessage ?: "file preview failed",
                    )
                }
            } ?: throw RemoteCommandException(RemoteErrorCode.NETWORK_ERROR.code, "file preview timeout")
        }.also { call.finish(it) }
    }
}
