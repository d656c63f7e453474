/*
 * Wraps a remote workspace file gateway that lists, reads, writes, renames, deletes and checks
 * files under a given root. Most public methods build a JSON body and hand it to post, which sends
 * it on the IO dispatcher and checks both the HTTP status and a "success" flag in the JSON
 * envelope before running a per-endpoint parser. readFileBytes instead sends its own GET and
 * returns the raw body. Both paths open a telemetry call first and finish it with the Result, so
 * most failures come back as a failed Result rather than a thrown exception.
 */
package com.galnetra.work.sdk.aichat.remote.workspace

import android.alibaba.member.base.MemberInterface
import android.util.Base64
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode
import com.galnetra.work.sdk.aichat.remote.telemetry.WorkTelemetry
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.intl.android.mtop.SourcingInterceptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit
import unnamed.WsUrlBuilder

/**
 * The base URL and token are passed as providers, so every request reads their current values
 * instead of values fixed at construction.
 */
class RcWorkspaceClient(
    private val httpClient: OkHttpClient = defaultClient(),
    private val baseUrlProvider: () -> String = { WsUrlBuilder.getSiteBaseUrl() },
    private val accessTokenProvider: () -> String = { MemberInterface.getInstance().getAccessToken() }
) {

    private val baseUrl: String get() = baseUrlProvider().trimEnd('/')

    companion object {
        const val ACCESS_TOKEN_HEADER = "x-accio-access-token"
        const val SOURCE_HEADER = "x-source"
        const val SOURCE_VALUE = "ACCIO_MOBILE"
        const val JSON_MEDIA_TYPE = "application/json"

        // The 30-second connect timeout is short, but read and write may each take up to 10
        // minutes.
        private fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(10L, TimeUnit.MINUTES)
            .writeTimeout(10L, TimeUnit.MINUTES)
            .build()
    }

    // ── Shared infra ──────────────────────────────────────────────────────────

    private suspend fun <T> post(path: String, body: JSONObject, parse: (JSONObject) -> T): Result<T> =
        withContext(Dispatchers.IO) {
            // The host is used only for telemetry; runCatching turns a malformed base URL into
            // null here, and the request itself then fails inside the later runCatching.
            val endpointHost = runCatching { "$baseUrl".toHttpUrl().host }.getOrNull()
            // The API name comes from the last path segment, e.g. "/workspace/write-binary"
            // becomes "workspace.write-binary".
            val call = WorkTelemetry.beginRequest(
                apiName = "workspace.${path.substringAfterLast('/')}",
                transport = "http",
                method = "POST",
                extra = mapOf("endpointHost" to endpointHost)
            )
            // This is set inside the lambda so the size is known even when the status or envelope
            // check fails afterwards; it stays null if no body was read.
            var responseBytes: Long? = null
            val result = runCatching {
                val req = Request.Builder()
                    .url("$baseUrl/gateway$path")
                    .header(ACCESS_TOKEN_HEADER, accessTokenProvider())
                    .header("Content-Type", JSON_MEDIA_TYPE)
                    .header(SOURCE_HEADER, SOURCE_VALUE)
                    .addMtopHeaders()
                    .post(body.toJSONString().toRequestBody(JSON_MEDIA_TYPE.toMediaType()))
                    .build()
                httpClient.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    // This counts the UTF-8 bytes of the decoded text, not the bytes received on
                    // the wire.
                    responseBytes = text.toByteArray(Charsets.UTF_8).size.toLong()
                    // A non-2xx status uses the numeric status as the error code, e.g. code "500"
                    // with message "Gateway 500".
                    if (!resp.isSuccessful) {
                        throw RemoteCommandException(resp.code.toString(), "Gateway ${resp.code}")
                    }
                    // A body that fails to parse, or parses to null, is reported as
                    // EXECUTION_ERROR.
                    val json = runCatching { JSON.parseObject(text) }.getOrNull()
                        ?: throw RemoteCommandException(RemoteErrorCode.EXECUTION_ERROR.code, "Invalid workspace response")
                    // getBooleanValue treats a missing flag as false, so an envelope without
                    // "success" counts as a failure and the server's code and error are used when
                    // present.
                    if (!json.getBooleanValue("success")) {
                        throw RemoteCommandException(
                            json.getString("code") ?: RemoteErrorCode.EXECUTION_ERROR.code,
                            json.getString("error") ?: "workspace request failed"
                        )
                    }
                    // The parser runs inside runCatching, so its exceptions also become a failed
                    // Result.
                    parse(json)
                }
            }
            call.finish(result, responseSize = responseBytes)
            result
        }

    // ── Public API ────────────────────────────────────────────────────────────

    suspend fun getTree(root: String, maxDepth: Int? = null): Result<List<WsNode>> =
        post("/workspace/tree", JSONObject().apply { this["root"] = root; maxDepth?.let { this["maxDepth"] = it } }) { json ->
            JSON.parseArray(json.getJSONArray("data")?.toJSONString() ?: "[]", WsNode::class.java) ?: emptyList()
        }

    // The "data" array is re-serialized and bound to the entry type; a missing array gives an
    // empty list.
    suspend fun listDir(root: String, path: String = ""): Result<List<WsEntry>> =
        post("/workspace/list", JSONObject().apply { this["root"] = root; this["path"] = path }) { json ->
            JSON.parseArray(json.getJSONArray("data")?.toJSONString() ?: "[]", WsEntry::class.java) ?: emptyList()
        }

    // A missing "data" field gives an empty string, so it looks the same as an empty file.
    suspend fun readFile(root: String, path: String): Result<String> =
        post("/workspace/read", JSONObject().apply { this["root"] = root; this["path"] = path }) { it.getString("data").orEmpty() }

    // This skips post and its JSON envelope, so any 2xx body is returned as the file bytes without
    // checking a success flag.
    suspend fun readFileBytes(root: String, path: String): Result<ByteArray> =
        withContext(Dispatchers.IO) {
            val endpointHost = runCatching { "$baseUrl".toHttpUrl().host }.getOrNull()
            val call = WorkTelemetry.beginRequest(
                apiName = "workspace.read_file_bytes",
                transport = "http",
                method = "GET",
                extra = mapOf("endpointHost" to endpointHost)
            )
            val result = runCatching {
                // addQueryParameter percent-encodes root and path, so slashes and spaces in them
                // are safe to send.
                val url = "$baseUrl/gateway/workspace/file".toHttpUrl().newBuilder()
                    .addQueryParameter("root", root)
                    .addQueryParameter("path", path)
                    .build()
                val req = Request.Builder()
                    .url(url)
                    .header(ACCESS_TOKEN_HEADER, accessTokenProvider())
                    .header(SOURCE_HEADER, SOURCE_VALUE)
                    .addMtopHeaders()
                    .get()
                    .build()
                httpClient.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        throw RemoteCommandException(resp.code.toString(), "Gateway ${resp.code}")
                    }
                    // A missing body gives an empty array rather than a failure.
                    resp.body?.bytes() ?: ByteArray(0)
                }
            }
            // The size is reported only when the call succeeds; on failure it is null.
            call.finish(result, responseSize = result.getOrNull()?.size?.toLong())
            result
        }

    // The parser ignores the payload, so the caller only learns success or failure as a
    // Result<Unit>.
    suspend fun writeFile(root: String, path: String, content: String) =
        post("/workspace/write", JSONObject().apply { this["root"] = root; this["path"] = path; this["content"] = content }) { }

    suspend fun writeFileBinary(root: String, path: String, bytes: ByteArray) =
        post("/workspace/write-binary", JSONObject().apply {
            this["root"] = root
            this["path"] = path
            // NO_WRAP keeps the Base64 text on one line without line breaks inside the JSON
            // string.
            this["content"] = Base64.encodeToString(bytes, Base64.NO_WRAP)
        }) { }

    // Adds the MTop headers, when they can be obtained, to the request.
    private fun Request.Builder.addMtopHeaders(): Request.Builder {
        // If the headers can't be obtained, the error is dropped and the request goes out without
        // them.
        val headers = runCatching { SourcingInterceptor.getMtopRequestHeaders() }.getOrNull()
        // addHeader appends, so a name that was already set by header() is sent twice rather than
        // replaced; empty names and null values are skipped.
        headers?.forEach { (name, value) ->
            if (!name.isNullOrEmpty() && value != null) addHeader(name, value)
        }
        return this
    }

    suspend fun deleteFile(root: String, path: String) =
        post("/workspace/delete", JSONObject().apply { this["root"] = root; this["path"] = path }) { }

    suspend fun renameEntry(root: String, from: String, to: String) =
        post("/workspace/rename", JSONObject().apply { this["root"] = root; this["from"] = from; this["to"] = to }) { }

    // A missing "exists" field reads as false.
    suspend fun fileExists(root: String, path: String): Result<Boolean> =
        post("/workspace/exists", JSONObject().apply { this["root"] = root; this["path"] = path }) { it.getBooleanValue("exists") }

}
