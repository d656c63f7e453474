/*
 * Sends one command to a remote device through an MTOP call and turns the reply into a typed
 * outcome. sendCommand and sendNewRequest wrap the arguments in a request with a fresh requestId.
 * executeWithRetry runs that request on the IO dispatcher through the replaceable commandRunner,
 * whose default, performRequest, builds the call with buildMtopRequest. Only failures whose error
 * code equals the TIMEOUT code are retried, up to MAX_ATTEMPTS, waiting retryDelayMs between
 * attempts; a success or any other failure ends the loop at once. When loggingEnabled is true, a
 * telemetry span opened per request is finished once on whichever path ends the call.
 */
package com.galnetra.work.sdk.aichat.remote.command

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandOutcome
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandRequest
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode
import com.galnetra.work.sdk.aichat.remote.telemetry.WorkTelemetry
import com.alibaba.fastjson.JSON
import com.alibaba.intl.android.mtop.MtopClient
import com.alibaba.intl.android.mtop.MtopRequestWrapper
import com.alibaba.intl.android.mtop.MtopResponseWrapper
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import unnamed.DplLogger
import unnamed.SdkConstants

/**
 * Remote command service.
 *
 * This service sends commands to remote devices via cloud relay using an MTOP API.
 * Retries on timeout, up to 3 attempts in total, waiting between attempts.
 */
public class RemoteCommandService(
    private val linkType: RcLinkType,
    private val apiFlags: PhoenixMtopApiFlags = PhoenixMtopApiFlags.DefaultFlags,
) {

    /**
     * Swapping this hook skips the MTOP call but keeps retry, logging and telemetry; a failure
     * Result whose RemoteCommandException carries the TIMEOUT code is what triggers another
     * attempt.
     */
    public var commandRunner: suspend (RemoteCommandRequest) -> Result<RemoteCommandResponse> =
        { request -> performRequest(request) }
    /**
     * Gates both the log lines and the creation of the telemetry span; when false the span stays
     * null and no telemetry is recorded.
     */
    public var loggingEnabled: Boolean = true
    /**
     * Read at each retry wait, so a change applies to the next delay of a call already in
     * progress.
     */
    public var retryDelayMs: Long = RETRY_DELAY_MS

    /**
     * Builds the MTOP request for a remote command.
     */
    private fun buildMtopRequest(request: RemoteCommandRequest): MtopRequestWrapper {
        // The region is read once so the params entry and the x-package-region header always carry
        // the same value.
        val packageRegion = SdkConstants.getRegionName()
        // With map plus, right-hand keys win, so a caller-supplied "source" or "packageRegion" is
        // overwritten by these values.
        val finalParams = request.params + mapOf(
            "source" to "ACCIO_MOBILE",
            "packageRegion" to packageRegion
        )

        // The API name and version come from MtopApiSpecs.commandSpec, chosen by
        // apiFlags.useNewApi.
        val commandSpec = MtopApiSpecs.commandSpec(apiFlags.useNewApi)
        return MtopRequestWrapper.build(
            commandSpec.apiName,
            commandSpec.apiVersion,
            "POST"
        ).apply {
            addRequestParameters("targetDeviceId", request.targetDeviceId)
            addRequestParameters("event", request.event)
            addRequestParameters("requestId", request.requestId)
            // All params travel as one JSON string; if the serializer returns null, the literal
            // "{}" is sent instead.
            addRequestParameters("params", JSON.toJSONString(finalParams) ?: "{}")
            // Sent as the decimal milliseconds, e.g. the default becomes "10000".
            addRequestParameters("timeout", request.timeout.toString())
            addRequestHeaders("event", request.event)
            addRequestHeaders("linkType", linkType.name)
            addRequestHeaders("x-package-region", packageRegion)
            appendDefaultParams = false
            setCustomDomain("acs.m.example", null, null)
        }
    }

    /**
     * Performs the actual MTOP request and parses the response.
     */
    private fun performRequest(request: RemoteCommandRequest): Result<RemoteCommandResponse> {
        // runCatching turns every throw below, including RemoteCommandException and parse errors,
        // into a failure Result instead of letting it escape.
        return runCatching {
            val mtopRet = MtopClient.syncRequest(
                buildMtopRequest(request),
                MtopResponseWrapper::class.java
            )

            // A null reply and an API-level failure both take this branch.
            if (mtopRet == null || !mtopRet.isApiSuccess) {
                // Reading dataJsonObject may throw; the error is swallowed to null so the fallback
                // below can still use retCode and retMsg.
                val dataJson = try {
                    mtopRet?.dataJsonObject
                } catch (e: Exception) {
                    null
                }
                // A non-blank business code in the body takes priority; a missing or blank one
                // falls through to the transport retCode.
                val errorCode = dataJson?.takeIf { it.has("code") }?.getString("code")
                if (!errorCode.isNullOrBlank()) {
                    // Message priority is the body's message, then retMsg, then a fixed text.
                    val errorMsg = dataJson?.takeIf { it.has("message") }?.getString("message")
                        ?: mtopRet?.retMsg
                        ?: "Remote command failed"
                    // Null when the key is absent or not readable as a boolean; executeWithRetry
                    // decides retries by errorCode only, not by this flag.
                    val isRetryable = dataJson?.takeIf { it.has("retryable") }
                        ?.let { runCatching { it.getBoolean("retryable") }.getOrNull() }
                    throw RemoteCommandException(
                        errorCode = errorCode,
                        message = errorMsg,
                        isRetryable = isRetryable
                    )
                }
                // With no reply at all, the code falls back to NETWORK_ERROR.
                throw RemoteCommandException(
                    errorCode = mtopRet?.retCode ?: RemoteErrorCode.NETWORK_ERROR.code,
                    message = mtopRet?.retMsg ?: "Remote command failed"
                )
            }

            // Parse response
            val dataObj = mtopRet.dataJsonObject
            // Only the inner "data" object is re-serialized and parsed into RemoteCommandResponse;
            // when it is absent, "{}" is parsed.
            val dataStr = dataObj?.getJSONObject("data")?.toString() ?: "{}"
            val response = JSON.parseObject(dataStr, RemoteCommandResponse::class.java)

            // The call itself succeeded but the command reported failure; a missing code defaults
            // to EXECUTION_ERROR.
            if (!response.success) {
                throw RemoteCommandException(
                    errorCode = response.code ?: RemoteErrorCode.EXECUTION_ERROR.code,
                    message = response.message ?: "Unknown error"
                )
            }

            response
        }
    }

    /**
     * Executes a command with retry logic for timeouts.
     * - Up to 3 attempts total (1 initial + 2 retries)
     * - Only retries on timeout errors
     * - Waits retryDelayMs before retry
     */
    private suspend fun executeWithRetry(
        request: RemoteCommandRequest
    ): RemoteCommandOutcome = withContext(Dispatchers.IO) {
        // Taken once before the loop, so costMs covers every attempt and every retry wait.
        val startTime = System.currentTimeMillis()
        val span = if (loggingEnabled) {
            WorkTelemetry.beginRequest(
                apiName = "rc.command",
                linkType = linkType,
                transport = "mtop",
                method = "POST",
                requestId = request.requestId,
                deviceId = request.targetDeviceId,
                extra = mapOf(
                    "commandEvent" to request.event,
                    "timeoutMs" to request.timeout
                )
            )
        } else {
            null
        }
        var lastException: Throwable? = null
        var attempt = 0

        // Trace with defaults: timeouts on attempts 1 and 2 each wait 3000 ms; a timeout on
        // attempt 3 skips the wait and leaves the loop with attempt = 3.
        while (attempt < MAX_ATTEMPTS) {
            attempt += 1

            val result = commandRunner(request)

            if (result.isSuccess) {
                // Cannot throw here because isSuccess was just checked.
                val response = result.getOrThrow()
                logInfo(
                    "sendCommand success: event=${request.event} " +
                        "requestId=${request.requestId} targetDeviceId=${request.targetDeviceId} " +
                        "attempt=$attempt costMs=${System.currentTimeMillis() - startTime}"
                )
                // retryCount is attempts minus one, so success on the second attempt reports 1.
                span?.finish(
                    result,
                    retryCount = attempt - 1,
                    extra = buildResultMetrics(request.event, response)
                )
                return@withContext RemoteCommandOutcome.Success(
                    response = response,
                    requestId = request.requestId,
                    attemptCount = attempt,
                    retryCount = attempt - 1
                )
            }

            val error = result.exceptionOrNull()
            lastException = error

            // Check if it's a timeout error that we should retry
            val isTimeoutError = error is RemoteCommandException &&
                error.errorCode == RemoteErrorCode.TIMEOUT.code

            // Only retry on timeout errors
            if (isTimeoutError) {
                // No wait after the final attempt, since nothing follows it.
                if (attempt < MAX_ATTEMPTS) {
                    logError(
                        "sendCommand timeout retry: event=${request.event} requestId=${request.requestId} " +
                            "targetDeviceId=${request.targetDeviceId} nextAttempt=${attempt + 1}"
                    )
                    delay(retryDelayMs)
                }
                // On the last attempt this ends the loop and control reaches the exhausted block.
                continue
            }

            // Any non-timeout error stops at once; errors that are not RemoteCommandException log
            // a null code and message.
            val errorCode = (error as? RemoteCommandException)?.errorCode
            logError(
                "sendCommand failed: event=${request.event} requestId=${request.requestId} " +
                    "targetDeviceId=${request.targetDeviceId} attempt=$attempt code=$errorCode " +
                    "msg=${(error as? RemoteCommandException)?.message}"
            )
            span?.finish(result, retryCount = attempt - 1)
            return@withContext RemoteCommandOutcome.Failure(
                failure = error ?: RemoteCommandException(RemoteErrorCode.NETWORK_ERROR),
                requestId = request.requestId,
                attemptCount = attempt,
                retryCount = attempt - 1
            )
        }

        // All retries exhausted
        logError(
            "sendCommand exhausted: event=${request.event} requestId=${request.requestId} " +
                "targetDeviceId=${request.targetDeviceId} attempts=$attempt " +
                "code=${(lastException as? RemoteCommandException)?.errorCode} " +
                "msg=${(lastException as? RemoteCommandException)?.message}"
        )
        // The loop ends this way only after a timeout on the final attempt, so lastException holds
        // that error here.
        val failure = lastException ?: RemoteCommandException(RemoteErrorCode.TIMEOUT)
        span?.finish(Result.failure(failure), retryCount = attempt - 1)
        // Here attempt equals MAX_ATTEMPTS, so retryCount is 2 with the defaults.
        RemoteCommandOutcome.Failure(
            failure = failure,
            requestId = request.requestId,
            attemptCount = attempt,
            retryCount = (attempt - 1).coerceAtLeast(0)
        )
    }

    /**
     * Returns the size of the first collection or array found, walking map entries in RESULT_KEYS
     * order and parsing JSON strings. Example: {"data": {"list": [a, b]}} goes to "data", finds no
     * "data" or "result" inside, then "list" yields 2. A found count of 0 is returned as well and
     * stops the search.
     */
    private fun countResults(value: Any?, depth: Int = 0): Int? {
        // Depths 0 through 4 are examined, so nesting deeper than five levels yields null.
        if (value == null || depth > MAX_DEPTH) return null
        if (value is Collection<*>) return value.size
        if (value is Array<*>) return value.size
        if (value is Map<*, *>) {
            RESULT_KEYS.forEach { key ->
                val count = countResults(value[key], depth + 1)
                if (count != null) return count
            }
            return null
        }
        // A JSON array string such as "[1,2,3]" parses to a collection and counts 3.
        if (value is String) {
            val parsed = runCatching { JSON.parse(value) }.getOrNull() ?: return null
            // When parsing gives back an equal string, the recursion stops here and the method
            // returns null.
            if (parsed != value) {
                return countResults(parsed, depth + 1)
            }
        }
        return null
    }

    private fun logInfo(message: String) {
        if (loggingEnabled) {
            // Success messages go out at verbose level, failures at error level.
            DplLogger.logVerbose(LOG_TAG, message)
        }
    }

    private fun logError(message: String) {
        if (loggingEnabled) {
            DplLogger.logError(LOG_TAG, message)
        }
    }

    private fun buildResultMetrics(
        event: String,
        response: RemoteCommandResponse?
    ): Map<String, Any> {
        // Only the four list events get a count; all other events add nothing to the span.
        if (!RESULT_LIST_EVENTS.contains(event)) {
            return emptyMap()
        }
        val result = response?.data?.result
        // A result with no countable list leaves the extra map empty rather than reporting 0.
        val count = countResults(result)
        return if (count != null) mapOf("resultArrayLength" to count) else emptyMap()
    }

    /**
     * Sends a command to a remote device via cloud relay.
     *
     * @param targetDeviceId The target device ID to receive the command
     * @param event The event type to execute (e.g., "agent.list")
     * @param params Optional parameters for the event
     * @param timeout Optional timeout in milliseconds (defaults to 10000ms)
     * @return Result containing the RemoteCommandResponse or an exception
     */
    public suspend fun sendCommand(
        targetDeviceId: String,
        event: String,
        params: Map<String, Any> = emptyMap(),
        timeout: Long = DEFAULT_TIMEOUT_MS
    ): Result<RemoteCommandResponse> {
        // Collapses the detailed outcome into a plain Result through asResult, dropping the
        // attempt counts.
        return sendNewRequest(targetDeviceId, event, params, timeout).asResult()
    }

    /**
     * Sends a command with retry on timeout and returns the detailed outcome.
     */
    public suspend fun sendNewRequest(
        targetDeviceId: String,
        event: String,
        params: Map<String, Any> = emptyMap(),
        timeout: Long = DEFAULT_TIMEOUT_MS
    ): RemoteCommandOutcome {
        // A new id per call; every retry of that call reuses it.
        val requestId = UUID.randomUUID().toString()
        val request = RemoteCommandRequest(
            targetDeviceId = targetDeviceId,
            event = event,
            requestId = requestId,
            params = params,
            timeout = timeout
        )
        return executeWithRetry(request)
    }

    public companion object {
        /**
         * Default timeout for remote commands in milliseconds.
         */
        public const val DEFAULT_TIMEOUT_MS: Long = 10_000L

        /**
         * Maximum number of attempts (1 initial + 2 retries).
         */
        public const val MAX_ATTEMPTS: Int = 3

        /**
         * Delay between retry attempts in milliseconds.
         */
        public const val RETRY_DELAY_MS: Long = 3_000L

        private const val LOG_TAG = "AccioWork-RemoteCommandService"

        /**
         * Bounds recursion in countResults against deeply nested or self-referencing JSON.
         */
        private const val MAX_DEPTH = 4

        /**
         * Order matters: countResults returns the count under the first key that yields one.
         */
        private val RESULT_KEYS = listOf(
            "data",
            "result",
            "list",
            "items",
            "records",
            "agents",
            "models",
            "skills",
            "plugins"
        )

        /**
         * Event names must match exactly for buildResultMetrics to report resultArrayLength.
         */
        private val RESULT_LIST_EVENTS = setOf(
            "agent.list",
            "model.list",
            "skill.list",
            "plugin.list"
        )
    }
}
