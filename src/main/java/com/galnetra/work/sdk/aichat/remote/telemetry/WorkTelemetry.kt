/*
 * Builds API telemetry events and emits them through one sanitizing path. beginRequest gathers
 * call-scoped fields, including selected keys from WorkspaceRuntimeTracker's context, emits a
 * work_api_request start event and returns an ApiCall that keeps those fields. The ApiCall later
 * emits at most one work_api_result event with the outcome and elapsed time. Every event passes
 * through emitEvent, which adds schema, platform, session and time fields. It then drops null,
 * blank and sensitive entries, turns the rest into truncated strings, and sends the result to
 * RemoteEventReporter, TLog and the optional Reporter registered with setReporter.
 */
package com.galnetra.work.sdk.aichat.remote.telemetry

import android.os.SystemClock
import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode
import com.alibaba.fastjson.JSON
import com.taobao.tao.log.TLog
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import unnamed.WorkspaceRuntimeTracker

object WorkTelemetry {
    private const val logTag = "AccioWork"
    private const val schemaVersion = "1.0"

    /**
     * Generated once when the object is initialized, so every event from this process carries the
     * same session id.
     */
    private val appSessionId = UUID.randomUUID().toString()

    /**
     * Volatile so a reporter set on one thread is seen by emitEvent running on another.
     */
    @Volatile
    private var reporter: Reporter? = null

    /**
     * Compared against the lowercased key as whole names, so "deviceName" is dropped while
     * "deviceId" is kept.
     */
    private val sensitiveKeys = setOf(
        "query",
        "content",
        "payload",
        "body",
        "headers",
        "header",
        "token",
        "cookie",
        "authorization",
        "auth",
        "workspacepath",
        "path",
        "filename",
        "devicename",
        "agentname",
        "pluginname",
        "skillname",
    )

    /**
     * Receives only the sanitized all-string map; any exception it throws is swallowed by
     * emitEvent.
     */
    interface Reporter {
        fun report(eventName: String, params: Map<String, String>)
    }

    class ApiCall(
        val commonParams: Map<String, Any?>,
    ) {
        /**
         * elapsedRealtime is monotonic, so costTime is unaffected by wall-clock changes during the
         * call.
         */
        val startTimeMillis: Long = SystemClock.elapsedRealtime()

        // Guards against reporting more than one result per call
        private val completed = AtomicBoolean(false)

        fun reportSuccess(
            httpCode: Int? = null,
            retryCount: Int? = null,
            responseSize: Long? = null,
            extra: Map<String, Any?> = emptyMap(),
        ) {
            reportResult(
                result = "success",
                httpCode = httpCode,
                retryCount = retryCount,
                responseSize = responseSize,
                extra = extra,
            )
        }

        fun reportFailure(
            errorCode: String?,
            errorMsg: String?,
            errorType: String = "network",
            errorStage: String = "response",
            httpCode: Int? = null,
            retryCount: Int? = null,
            extra: Map<String, Any?> = emptyMap(),
        ) {
            reportResult(
                result = "failure",
                errorCode = errorCode,
                errorMsg = errorMsg,
                errorType = errorType,
                errorStage = errorStage,
                httpCode = httpCode,
                retryCount = retryCount,
                extra = extra,
            )
        }

        /**
         * Turns a Result into one success or failure report; no httpCode is available on this
         * path.
         */
        fun finish(
            result: Result<Any?>,
            retryCount: Int? = null,
            responseSize: Long? = null,
            extra: Map<String, Any?> = emptyMap(),
        ) {
            if (result.isSuccess) {
                reportSuccess(retryCount = retryCount, responseSize = responseSize, extra = extra)
            } else {
                val throwable = result.exceptionOrNull()
                // A throwable of any other type gives a null errorCode, which falls to the
                // "business" type. The reported code then becomes its simple class name, such as
                // "IOException", or "unknown_error" when there is no throwable.
                val remoteError = throwable as? RemoteCommandException
                val errorCode = remoteError?.errorCode
                // The error type is classified by the remote error code only
                val errorType = when (errorCode) {
                    RemoteErrorCode.TIMEOUT.code, RemoteErrorCode.NETWORK_ERROR.code -> "network"
                    RemoteErrorCode.EXECUTION_ERROR.code,
                    RemoteErrorCode.INVALID_PARAMS.code -> "schema"
                    else -> "business"
                }
                reportFailure(
                    errorCode = errorCode
                        ?: throwable?.javaClass?.simpleName
                        ?: "unknown_error",
                    errorMsg = throwable?.message,
                    errorType = errorType,
                    errorStage = "response",
                    retryCount = retryCount,
                    extra = extra,
                )
            }
        }

        private fun reportResult(
            result: String,
            errorCode: String? = null,
            errorMsg: String? = null,
            errorType: String? = null,
            errorStage: String? = null,
            httpCode: Int? = null,
            retryCount: Int? = null,
            responseSize: Long? = null,
            extra: Map<String, Any?> = emptyMap(),
        ) {
            // compareAndSet lets only the first caller through, even across threads; later
            // reportSuccess, reportFailure or finish calls emit nothing.
            if (!completed.compareAndSet(false, true)) return
            val params = mutableMapOf<String, Any?>()
            // Common fields go in first, so the fixed result fields overwrite any same-named ones,
            // and extra is added last so it can override everything.
            params.putAll(commonParams)
            params["apiStage"] = "result"
            params["result"] = result
            // Milliseconds since the ApiCall was built, e.g. constructed at 1000 and finished at
            // 1350 gives 350.
            params["costTime"] = SystemClock.elapsedRealtime() - startTimeMillis
            errorCode?.let { params["errorCode"] = it }
            errorMsg?.let { params["errorMsg"] = it }
            errorType?.let { params["errorType"] = it }
            errorStage?.let { params["errorStage"] = it }
            httpCode?.let { params["httpCode"] = it }
            retryCount?.let { params["retryCount"] = it }
            responseSize?.let { params["responseSize"] = it }
            params.putAll(extra)
            emitEvent("work_api_result", params)
        }
    }

    fun setReporter(reporter: Reporter?) {
        this.reporter = reporter
    }

    fun beginRequest(
        apiName: String,
        linkType: RcLinkType? = null,
        transport: String,
        method: String,
        requestId: String? = null,
        conversationId: String? = null,
        messageId: String? = null,
        deviceId: String? = null,
        extra: Map<String, Any?> = emptyMap(),
    ): ApiCall {
        val params = mutableMapOf<String, Any?>()
        params["apiName"] = apiName
        params["transport"] = transport
        params["method"] = method
        // Uses the link type's enum name in lowercase as the scope, or "app" when no link type is
        // given.
        val scopeKey = linkType?.name?.lowercase() ?: "app"
        val context = WorkspaceRuntimeTracker.buildContext(scopeKey)
        // Only these keys are copied from the context, and only when their value is non-null.
        listOf(
            "flowId",
            "runtime",
            "selectedRuntime",
            "scopeRevision",
            "appScopeRevision",
            "spaceKind",
            "appSpaceKind",
            "ready",
        ).forEach { key ->
            context[key]?.let { params[key] = it }
        }
        linkType?.let { params["rcLinkType"] = it.name }
        // takeIf drops empty or whitespace-only ids so they never reach the event.
        requestId?.takeIf { !it.isNullOrBlank() }?.let { params["requestId"] = it }
        conversationId?.takeIf { !it.isNullOrBlank() }?.let { params["conversationId"] = it }
        messageId?.takeIf { !it.isNullOrBlank() }?.let { params["messageId"] = it }
        deviceId?.takeIf { !it.isNullOrBlank() }?.let { params["deviceId"] = it }
        // Written last, so extra entries override any earlier key with the same name.
        extra.forEach { (key, value) ->
            params[key] = value
        }
        // Copied into a read-only map shared by the start event and the later result event.
        val commonParams = params.toMap()
        // apiStage "start" is added only to this event; the ApiCall's result event sets apiStage
        // to "result".
        emitEvent("work_api_request", commonParams + mapOf("apiStage" to "start"))
        return ApiCall(commonParams)
    }

    fun emitEvent(eventName: String, params: Map<String, Any?> = emptyMap()) {
        // Base fields are put before params, so a caller's params can override them, eventTime
        // included.
        val payload = sanitizeParams(
            mutableMapOf<String, Any?>().apply {
                put("schemaVersion", schemaVersion)
                put("platform", "android")
                put("appSessionId", appSessionId)
                put("eventTime", System.currentTimeMillis())
                putAll(params)
            }
        )
        // Unlike the two calls below, this one is not wrapped in runCatching, so an exception here
        // reaches the caller and skips logging and the reporter.
        RemoteEventReporter.trackTechEvent(eventName, payload)
        // The log call and the reporter call fail independently; an error in one does not stop the
        // other.
        runCatching {
            TLog.logi(logTag, eventName, JSON.toJSONString(payload))
        }
        runCatching {
            reporter?.report(eventName, payload)
        }
    }

    // Drops null and sensitive entries and stringifies and truncates the rest
    private fun sanitizeParams(params: Map<String, Any?>): Map<String, String> {
        val sanitized = mutableMapOf<String, String>()
        params.forEach { (key, value) ->
            if (value == null || isSensitiveKey(key)) {
                return@forEach
            }
            val text = when (value) {
                is Boolean, is Number -> value.toString()
                is Enum<*> -> value.name
                else -> value.toString()
            }
            // Blank results such as "" or "  " are dropped like nulls.
            if (!text.isNullOrBlank()) {
                // The errorMsg key is matched case-insensitively; its value is redacted and capped
                // at 256 characters inside redactSensitive.
                val normalizedValue = if (key.equals("errorMsg", ignoreCase = true)) {
                    redactSensitive(text)
                } else {
                    // The "Set" check is case-sensitive, so "skillSet" gets 512 characters while
                    // "skillset" gets 256.
                    text.take(if (key.contains("Set")) 512 else 256)
                }
                sanitized[key] = normalizedValue
            }
        }
        return sanitized
    }

    // Size-like keys are always allowed; otherwise keys naming sensitive data are filtered out
    private fun isSensitiveKey(key: String): Boolean {
        val normalized = key.lowercase()
        // This exemption runs before the sensitive checks, so "contentLength" and "pathCount" are
        // kept despite containing sensitive words.
        if (normalized.contains("length") || normalized.contains("count") || normalized.contains("size")) {
            return false
        }
        // The exact set covers names such as "cookie" and "auth", while the substring checks catch
        // variants such as "accessToken", "requestHeaders" and "workspacePath".
        return normalized in sensitiveKeys ||
            normalized.contains("token") ||
            normalized.contains("headers") ||
            normalized.contains("payload") ||
            normalized.contains("content") ||
            normalized.contains("query") ||
            normalized.contains("path")
    }

    // Masks credentials, URLs with query strings and file paths in error messages
    private fun redactSensitive(value: String): String {
        var sanitized = value
        // Replaces only the value. For example, "failed token=abc&x=1" becomes "failed
        // token=<redacted>&x=1".
        sanitized = sanitized.replace(Regex("(?i)(token|cookie|authorization|code)=([^\\s&]+)"), "$1=<redacted>")
        sanitized = sanitized.replace(Regex("https?://[^\\s?]+\\?[^\\s]+"), "<url-with-query>")
        // Needs three or more slash-led segments, so "/data/user/0" becomes "<path>" while "/a/b"
        // stays.
        sanitized = sanitized.replace(Regex("(?:/[A-Za-z0-9._-]+){3,}"), "<path>")
        // The cap is applied after the replacements, so the placeholders count toward the 256
        // characters.
        return sanitized.take(256)
    }
}
