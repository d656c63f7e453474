/*
 * Sends recorded audio to two speech recognition services over HTTP, Wispr and AliYun, and reports
 * a transcript or an error to a Listener. recognizeVoice starts the Wispr request on an IO
 * coroutine. When the downgrade conditions hold, it also schedules an AliYun request after a
 * delay, and a Wispr success cancels that request while it is still waiting; in debug mode only
 * AliYun runs. Both paths read audio from Listener.getPendingData, post it with one shared OkHttp
 * client and record their progress in the volatile wisprStatus and aliYunStatus fields. Each
 * result handler checks the other service's status before calling the listener. A success is
 * delivered only if the other service has not already succeeded, and an error only if the other
 * service is NONE or ERROR.
 */
package com.galnetra.speechrecognizer.net.http

import com.galnetra.speechrecognizer.HttpRequestStatus
import com.galnetra.speechrecognizer.SpeechErrorType
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import java.io.IOException
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import unnamed.AudioDataHelper
import okhttp3.OkHttpClient as HttpClient
import okhttp3.Request as HttpRequest
import okhttp3.Response as HttpResponse
import unnamed.MapUtils
import unnamed.SpeechRecordManager.Settings
import unnamed.SpeechGatewayConfig
import unnamed.VoiceTokenManager
import okhttp3.MediaType.Companion.toMediaType
import unnamed.isDebug
import unnamed.logError
import kotlinx.coroutines.Dispatchers
import okhttp3.RequestBody.Companion.toRequestBody
import unnamed.trackEvent

/**
 * setting supplies the host override (token), the AliYun endpoint, the debug switch (enableDebug)
 * and the language that allows the delayed AliYun fallback.
 */
class SpeechHttpManager(val setting: Settings) {

    companion object {
        /**
         * Each path is appended to the host chosen in buildWarmupUrl or buildClientApiUrl.
         */
        private const val WARMUP_PATH = "/api/v1/dash/warmup_dash"
        private const val CLIENT_API_PATH = "/api/v1/dash/client_api"
        /**
         * Used as the "type" value of Wispr tracking events, not as a URL scheme; every URL here
         * is built with https.
         */
        private const val SCHEME_HTTP = "http"
        private const val PROVIDER_ALIYUN = "aliyun"
        private const val CONTENT_TYPE_JSON = "application/json; charset=utf-8"
    }

    /**
     * getPendingData is called at request time by each service, so Wispr and a later AliYun
     * request both read whatever audio is buffered at that moment.
     */
    interface Listener {
        fun getPendingData(): List<ByteArray?>?
        fun onGetMessage(text: String?)
        /**
         * reportAliYunError relies on the default, while the Wispr path passes NO_NETWORK for
         * transport failures.
         */
        fun onRecognizerError(errorType: SpeechErrorType = SpeechErrorType.OTHER_ERROR)
    }

    /**
     * A null proxy makes OkHttp fall back to the system ProxySelector in debug builds, and
     * Proxy.NO_PROXY forces direct connections otherwise.
     */
    private val httpClient: HttpClient = HttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .proxy(if (isDebug()) null else Proxy.NO_PROXY)
        .build()

    /**
     * Set by recognizeVoice. The AliYun path and the Wispr token retry read this field, while the
     * first Wispr request gets the listener as a parameter.
     */
    private var listener: Listener? = null
    /**
     * Holds the delayed AliYun request. It is cancelled by handleWisprResponse and by the next
     * recognizeVoice before a new one is launched.
     */
    private var downgradeJob: Job? = null

    private val scope = CoroutineScope(Dispatchers.IO + Job())

    /**
     * Volatile because coroutine threads and OkHttp callback threads write it and read the other
     * service's status.
     */
    @Volatile
    private var wisprStatus = HttpRequestStatus.NONE

    @Volatile
    private var aliYunStatus = HttpRequestStatus.NONE

    /**
     * Only ever set to false here, so each service refetches its token at most once for the life
     * of this manager.
     */
    private var aliYunRetryAvailable: Boolean = true
    private var wisprRetryAvailable: Boolean = true

    /**
     * On success this reruns requestAliYun, which reads the refreshed aliYunToken and appKey
     * again; on failure, or once the retry is used up, it reports aliyun_token_empty.
     */
    private fun retryAliYunWithToken() {
        logError("[AliYun] Retry with request token")
        if (aliYunRetryAvailable) {
            aliYunRetryAvailable = false
            VoiceTokenManager.requestAliYunToken(
                success = { requestAliYun() },
                fail = { reportAliYunError("aliyun_token_empty") }
            )
        } else {
            reportAliYunError("aliyun_token_empty")
        }
    }

    /**
     * Only a success callback is passed. On success requestWispr runs again with the listener
     * field, not the parameter of the first call.
     */
    private fun retryWisprWithToken(languages: List<String>) {
        if (wisprRetryAvailable) {
            wisprRetryAvailable = false
            VoiceTokenManager.requestVoiceToken(
                success = { requestWispr(languages, listener) }
            )
        } else {
            reportWisprError("wispr_token_empty", SpeechErrorType.OTHER_ERROR)
        }
    }

    /**
     * Sends a GET whose outcome is only logged. It is skipped in debug mode because recognizeVoice
     * then never calls Wispr.
     */
    fun warmUp() {
        if (setting.enableDebug) {
            logError("[SpeechHttp] forceAliYun=true, skip Wispr Flow warmup")
            return
        }

        val url = buildWarmupUrl()

        try {
            val request = HttpRequest.Builder()
                .url(url)
                .get()
                .build()

            logError("[SpeechHttp] Sending warmup request to: $url")

            // enqueue returns at once; WarmupCallback runs later on an OkHttp thread, so the catch
            // only sees failures while the request is being built or queued.
            httpClient.newCall(request).enqueue(WarmupCallback())
        } catch (e: Exception) {
            logError("[SpeechHttp] Warmup exception occurred: ${e.message}")
        }
    }

    private fun buildWarmupUrl(): String {
        val host = setting.token.ifEmpty { SpeechGatewayConfig.platformHost }
        return "https://$host$WARMUP_PATH"
    }

    private fun buildClientApiUrl(): String {
        val host = setting.token.ifEmpty { SpeechGatewayConfig.platformHost }
        return "https://$host$CLIENT_API_PATH"
    }

    private class WarmupCallback : Callback {
        override fun onFailure(call: Call, e: IOException) {
            logError("[SpeechHttp] Warmup request failed: ${e.message}")
        }

        override fun onResponse(call: Call, response: HttpResponse) {
            // use closes the response body on both branches, so the connection goes back to the
            // pool.
            response.use {
                if (response.isSuccessful) {
                    logError("[SpeechHttp] Warmup request success")
                } else {
                    logError("[SpeechHttp] Warmup request failed with code: ${response.code}")
                }
            }
        }
    }

    /**
     * Sets ERROR before checking Wispr so that whichever service fails last raises the error.
     * Example: Wispr fails while AliYun is START_REQUEST and stays silent; AliYun then fails, sees
     * wisprStatus ERROR and calls onRecognizerError. The tracking event is sent in every case.
     */
    private fun reportAliYunError(reason: String) {
        aliYunStatus = HttpRequestStatus.ERROR
        if (wisprStatus == HttpRequestStatus.ERROR || wisprStatus == HttpRequestStatus.NONE) {
            listener?.onRecognizerError()
        }
        trackEvent(
            ":::accio_audio_websocket.recg_error",
            mapOf(
                "type" to PROVIDER_ALIYUN,
                "reason" to reason,
                "retry" to "1",
                "region" to VoiceTokenManager.region
            )
        )
    }

    /**
     * A missing flash_result throws here, and the catch in handleAliYunResponseBody reports it as
     * a parse error.
     */
    private fun handleAliYunSuccess(duration: Long, responseJson: JSONObject) {
        aliYunStatus = HttpRequestStatus.SUCCESS
        val sentences = responseJson.getJSONObject("flash_result").getJSONArray("sentences")
        val taskId = responseJson.getString("task_id")
        // Trimmed, non-empty sentence texts are joined with single spaces, so [" hello", "",
        // "world "] becomes "hello world". With no sentences, the top-level "result" is used, or
        // "" if it is absent.
        val mergedText = if (sentences != null && sentences.size > 0) {
            val texts = ArrayList<String>()
            for (index in 0 until sentences.size) {
                val text = sentences.getJSONObject(index).getString("text")
                if (!text.isNullOrEmpty()) {
                    texts.add(text.trim())
                }
            }
            texts.joinToString(" ")
        } else {
            responseJson.getString("result") ?: ""
        }
        logError("[AliYun] Recognition success: duration: ${duration}ms, text='$mergedText'")
        // aliYunStatus is already SUCCESS, so a Wispr response arriving later is suppressed by its
        // own check in handleWisprResponse.
        if (wisprStatus != HttpRequestStatus.SUCCESS) {
            listener?.onGetMessage(mergedText)

            // The transcript has already been delivered, so a failure while building or sending
            // the event is swallowed instead of being reported as a recognition error.
            runCatching {
                // 埋点：语音识别成功
                trackEvent(
                    ":::accio_audio_websocket.recg_success",
                    mapOf(
                        "type" to PROVIDER_ALIYUN,
                        "id" to taskId,
                        "duration" to duration.toString(),
                        "text" to mergedText,
                        "retry" to "1",
                        "region" to VoiceTokenManager.region
                    )
                )
            }.onFailure { e ->
                // 捕获所有异常（包括 NullPointerException）
            }
        }
    }

    /**
     * Both tracking events are sent on every call, even when the listener is not notified.
     */
    private fun reportWisprError(reason: String, errorType: SpeechErrorType) {
        wisprStatus = HttpRequestStatus.ERROR
        trackEvent("accio_audio.wispr_request_failed", MapUtils.singletonMap("reason" to reason))
        trackEvent(
            ":::accio_audio_websocket.recg_error",
            mapOf(
                "type" to SCHEME_HTTP,
                "reason" to reason,
                "retry" to "1",
            )
        )

        // START_REQUEST also covers a pending downgrade job, because recognizeVoice sets it before
        // the delay. A Wispr failure during that wait stays silent and leaves the outcome to
        // AliYun.
        when (aliYunStatus) {
            HttpRequestStatus.START_REQUEST, HttpRequestStatus.SUCCESS -> {}
            HttpRequestStatus.ERROR, HttpRequestStatus.NONE -> {
                listener?.onRecognizerError(errorType)
            }
        }
    }

    /**
     * The status is set and the downgrade job cancelled before parsing, so even a malformed body
     * stops a fallback still in its delay. The parse exception then goes to the caller's catch and
     * becomes a Wispr error. cancel has no effect once the job has passed the delay and entered
     * requestAliYun.
     */
    private fun handleWisprResponse(startTime: Long, responseBody: String) {
        wisprStatus = HttpRequestStatus.SUCCESS
        trackEvent("accio_audio.wispr_request_success")
        downgradeJob?.cancel()

        // Malformed JSON throws here, and the onResponse catch turns it into a Wispr error.
        val responseJson = JSON.parseObject(responseBody)
        val text = responseJson.getString("text")
        val id = responseJson.getString("id")
        val detectLanguage = responseJson.getString("detected_language")
        val generatedTokens = responseJson.getString("generated_tokens")
        val duration = System.currentTimeMillis() - startTime
        logError("[SpeechHttp] Recognition success: duration: $duration text='$text', responseJson: $responseJson")

        // Suppressed when AliYun has already delivered, so the listener gets at most one
        // transcript from the two services.
        if (aliYunStatus != HttpRequestStatus.SUCCESS) {
            listener?.onGetMessage(text)
            runCatching {
                // 埋点：语音识别成功
                trackEvent(
                    ":::accio_audio_websocket.recg_success",
                    mapOf(
                        "type" to SCHEME_HTTP,
                        "duration" to duration.toString(),
                        "id" to id,
                        "token" to generatedTokens,
                        "text" to text,
                        "detected_language" to detectLanguage,
                        "retry" to "1",
                    )
                )
            }.onFailure { e ->
                // 捕获所有异常（包括 NullPointerException）
            }
        }
    }

    /**
     * Steps run in order: token check, audio check, encoding, body construction, then an async
     * POST. An empty token leads to retryWisprWithToken, which calls this method again if the
     * token request succeeds.
     */
    private fun requestWispr(language: List<String>, listener: Listener?) {
        // Set first so recognizeVoice rejects overlapping calls even while this method exits
        // early.
        wisprStatus = HttpRequestStatus.START_REQUEST
        val startTime = System.currentTimeMillis()
        val voiceTokenManager = VoiceTokenManager
        val token = voiceTokenManager.currentToken
        if (token.isNullOrEmpty()) {
            logError("[SpeechHttp] Token is empty, request failed")
            retryWisprWithToken(language)
            return
        }
        val pendingData = listener?.getPendingData()
        if (pendingData.isNullOrEmpty()) {
            logError("[SpeechHttp] Audio data is empty, request failed")
            reportWisprError("audio_data_empty", SpeechErrorType.OTHER_ERROR)
            return
        }
        try {
            val pcmData = AudioDataHelper.concatPcm(pendingData)
            val wavData = AudioDataHelper.encodeAudioBase64(pcmData, true)

            // Checked separately because encoding can yield null or empty output even when the PCM
            // chunks were non-empty.
            if (wavData.isNullOrEmpty()) {
                logError("[SpeechHttp] Failed to convert audio to base64")
                reportWisprError("audio_data_convert_error", SpeechErrorType.OTHER_ERROR)
                return
            }

            val aliYunJson = JSONObject()
            aliYunJson.put("audio", wavData)
            // The language key is left out for an empty list; otherwise the whole list is sent as
            // a JSON array.
            if (language.isNotEmpty()) {
                aliYunJson.put("language", language)
            }
            val context = JSONObject()
            val app = JSONObject()
            app.put("type", "ai")
            app.put("name", "Accio AI Assistant")
            context.put("app", app)
            aliYunJson.put("context", context)
            val jsonBody = aliYunJson
            trackEvent("accio_audio.start_wispr_request")
            // The body is serialised JSON sent as UTF-8, matching the Content-Type header added
            // below.
            val requestBody = jsonBody.toJSONString().toRequestBody(
                CONTENT_TYPE_JSON.toMediaType()
            )
            val request = HttpRequest.Builder()
                .url(buildClientApiUrl())
                .post(requestBody)
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Content-Type", CONTENT_TYPE_JSON)
                .build()
            logError("[SpeechHttp] Sending request to Wispr Flow API, audio size: ${pcmData.size} bytes")

            // Both callbacks run on OkHttp threads and can race with the AliYun callbacks, which
            // is why each handler checks the other service's status.
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    logError("[SpeechHttp] Request failed: ${e.message}")
                    trackEvent("accio_audio.wispr_request_failed", MapUtils.singletonMap("reason" to "onFailure-${e.message}"))
                    // Only a transport failure maps to NO_NETWORK; HTTP errors and parse failures
                    // use OTHER_ERROR.
                    reportWisprError("onFailure-${e.message}", SpeechErrorType.NO_NETWORK)
                }

                override fun onResponse(call: Call, response: HttpResponse) {
                    response.use {
                        if (response.isSuccessful) {
                            // string() reads the whole body; use then closes it.
                            val responseBody = response.body?.string()
                            if (responseBody.isNullOrEmpty()) {
                                logError("[SpeechHttp] Response body is empty")
                                reportWisprError("Response body is empty", SpeechErrorType.OTHER_ERROR)
                                return
                            }

                            try {
                                handleWisprResponse(startTime, responseBody)
                            } catch (e: Exception) {
                                logError("[SpeechHttp] Failed to parse response: ${e.message}")
                                reportWisprError("http parse error ${e.message}", SpeechErrorType.OTHER_ERROR)
                            }
                        } else {
                            val errorMessage = response.message
                            logError("[SpeechHttp] Request failed with code: ${response.code}, message: $errorMessage")
                            // A 401 triggers one token refetch and a new request. A second 401
                            // reaches the exhausted branch of retryWisprWithToken and is reported
                            // as wispr_token_empty.
                            if (response.code == 401) {
                                retryWisprWithToken(language)
                            } else {
                                reportWisprError("code: ${response.code}, message: $errorMessage", SpeechErrorType.OTHER_ERROR)
                            }
                        }
                    }
                }
            })
        } catch (e: Exception) {
            logError("[SpeechHttp] Exception occurred: ${e.message}")
            reportWisprError(e.message ?: "", SpeechErrorType.OTHER_ERROR)
        }
    }

    /**
     * Unlike requestWispr, this method checks audio before the token, so missing audio is reported
     * without fetching a token.
     */
    private fun requestAliYun() {
        logError("[AliYun] Request AliYun Service")

        aliYunStatus = HttpRequestStatus.START_REQUEST

        val startTime = System.currentTimeMillis()
        val pendingData = listener?.getPendingData()

        if (pendingData == null || pendingData.isEmpty()) {
            logError("[AliYun] Audio data is empty, request failed")
            reportAliYunError("aliyun_audio_empty")
            return
        }

        // The buffered PCM chunks are concatenated and converted to WAV bytes to match the
        // format=wav query parameter.
        val wavData = AudioDataHelper.toWavBytes(AudioDataHelper.concatPcm(pendingData))
        val voiceTokenManager = VoiceTokenManager
        val token = voiceTokenManager.aliYunToken
        val appkey = voiceTokenManager.appKey
        if (token.isNullOrEmpty() || appkey.isNullOrEmpty()) {
            logError("[AliYun] Token or appkey is empty, request failed")
            retryAliYunWithToken()
            return
        }
        // An empty setting.endpointUrl falls back to the fixed endpoint.
        val aliYunUrl = setting.endpointUrl.ifEmpty {
            "https://nls-gateway-singapore.aliyuncs.com/stream/v1/FlashRecognizer"
        }
        // The token and appkey go in the query string, so a refreshed token takes effect only
        // through a new call to this method.
        val url = "$aliYunUrl?appkey=$appkey&token=$token&format=wav&sample_rate=16000"
        if (wavData.isEmpty()) {
            logError("[AliYun] Audio data is empty after conversion")
            reportAliYunError("aliyun_audio_convert_failed")
            return
        }

        try {
            trackEvent("accio_audio.start_aliyun_request", mapOf(
                "region" to voiceTokenManager.region,
                "appKey" to appkey,
            ))

            val requestBody = wavData.toRequestBody("application/octet-stream".toMediaType())
            val request = HttpRequest.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("Content-Type", "application/octet-stream")
                .build()
            logError("[AliYun] Sending request to AliYun API, url: $aliYunUrl, appkey: $appkey, audio size: ${wavData.size} bytes")

            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    logError("[AliYun] Request failed: ${e.message}")
                    reportAliYunError("aliyun_request_failed: ${e.message}")
                    trackEvent("accio_audio.aliyun_request_failed", mapOf(
                        "reason" to "onFailure_${e.message}",
                        "region" to voiceTokenManager.region,
                    ))
                }

                override fun onResponse(call: Call, response: HttpResponse) {
                    // Measured before the body is read, so the duration covers the network round
                    // trip but not body download or parsing.
                    val duration = System.currentTimeMillis() - startTime
                    response.use {
                        logError("[AliYun] Request completed, duration: ${duration}ms")

                        if (response.isSuccessful) {
                            trackEvent("accio_audio.aliyun_request_success", MapUtils.singletonMap(
                                "region" to voiceTokenManager.region
                            ))

                            val responseBody = response.body?.string()
                            if (responseBody.isNullOrEmpty()) {
                                logError("[AliYun] Response body is empty")
                                reportAliYunError("aliyun_empty_response")
                                return
                            }

                            handleAliYunResponseBody(responseBody, duration)
                        } else {
                            val errResponse = response.body?.string()

                            trackEvent("accio_audio.aliyun_request_failed", mapOf(
                                "response" to errResponse,
                                "region" to voiceTokenManager.region,
                            ))
                            // An error body that is missing or not JSON gives null and falls
                            // through to the generic responseBody=null report.
                            val errJson = errResponse?.let { runCatching { JSON.parseObject(it) }.getOrNull() }
                            if (errJson != null) {
                                val errCode = errJson.getIntValue("status")
                                val errorMessage = errJson.getString("message")
                                logError("[AliYun] Request failed with code: ${response.code}, message: ${response.message}")

                                // The first three codes use the same token retry as
                                // handleAliYunResponseBody, so a token error is handled whether it
                                // arrives as an HTTP error or inside a successful body.
                                when (errCode) {
                                    40000001, 40020105, 403 -> retryAliYunWithToken()
                                    // This code becomes an empty transcript when Wispr is NONE or
                                    // ERROR. Otherwise AliYun is marked ERROR without notifying
                                    // the listener, and a later Wispr failure sees that ERROR and
                                    // raises the error itself.
                                    40270002 -> {
                                        if (wisprStatus == HttpRequestStatus.ERROR || wisprStatus == HttpRequestStatus.NONE) {
                                            aliYunStatus = HttpRequestStatus.SUCCESS
                                            listener?.onGetMessage("")
                                            trackEvent(
                                                ":::accio_audio_websocket.recg_success",
                                                mapOf(
                                                    "type" to PROVIDER_ALIYUN,
                                                    "id" to errJson.getString("task_id"),
                                                    "duration" to duration.toString(),
                                                    "text" to "",
                                                    "retry" to "1",
                                                    "reason" to "aliyun_40270002",
                                                    "region" to voiceTokenManager.region,
                                                )
                                            )
                                        } else {
                                            aliYunStatus = HttpRequestStatus.ERROR
                                        }
                                    }

                                    else -> reportAliYunError("aliyun_http_error:${response.code}-${errCode}-${errorMessage}")
                                }
                            } else {
                                reportAliYunError("aliyun_http_error:responseBody=null")
                            }
                        }
                    }
                }
            })
        } catch (e: Exception) {
            logError("[AliYun] Exception occurred: ${e.message}")
            reportAliYunError("aliyun_exception: ${e.message}")
        }
    }

    /**
     * A successful HTTP response still carries its own status field, and only 20000000 is treated
     * as recognition success.
     */
    private fun handleAliYunResponseBody(responseBody: String, duration: Long) {
        try {

            logError("[AliYun] Response: $responseBody")
            val responseJson = JSON.parseObject(responseBody)
            val status = responseJson.getIntValue("status")

            when (status) {
                20000000 -> handleAliYunSuccess(duration, responseJson)

                // A token error event is tracked here, and retryAliYunWithToken may also track
                // another through reportAliYunError if the retry is used up or fails.
                40000001, 40020105, 403 -> {
                    trackEvent(":::accio_audio_websocket.recg_error",
                        mapOf(
                            "type" to PROVIDER_ALIYUN,
                            "reason" to "aliyun_status_token_error: $status",
                            "retry" to "1",
                            "region" to VoiceTokenManager.region
                        )
                    )
                    retryAliYunWithToken()
                    logError("[AliYun] Recognition failed with status: $status, message: Token is expired")
                }

                else -> {
                    val message = responseJson.getString("message") ?: "Unknown error"
                    logError("[AliYun] Recognition failed with status: $status, message: $message")
                    reportAliYunError("aliyun_status_error: $status")
                }

            }
        } catch (e: Exception) {
            logError("[AliYun] Failed to parse response: ${e.message}")
            reportAliYunError("aliyun_parse_error: ${e.message}")
        }
    }

    /**
     * The call is dropped if either service is START_REQUEST. That includes a fallback still
     * waiting in its delay, so a second request cannot start until both have settled.
     */
    fun recognizeVoice(language: List<String>, downgradeAliYun: Boolean, listener: Listener) {
        if ((wisprStatus == HttpRequestStatus.START_REQUEST) || (aliYunStatus == HttpRequestStatus.START_REQUEST)) {
            trackEvent("accio_audio_http.already_request")
            return
        }
        trackEvent(":::accio_audio_http.request")
        this.listener = listener
        // Debug mode runs AliYun alone. wisprStatus is NONE so an AliYun error reaches the
        // listener, and aliYunStatus is set before launching so the guard above already blocks
        // overlapping calls.
        if (setting.enableDebug) {
            wisprStatus = HttpRequestStatus.NONE
            aliYunStatus = HttpRequestStatus.START_REQUEST
            scope.launch { requestAliYun() }
            return
        }

        scope.launch { requestWispr(language, listener) }

        // AliYun runs as a fallback after 2 s unless a Wispr success cancels the job first
        if (downgradeAliYun && language.size == 1 && language.contains(setting.language)) {
            downgradeJob?.cancel()
            downgradeJob = scope.launch {
                aliYunStatus = HttpRequestStatus.START_REQUEST
                try {
                    delay(2000L)
                } catch (e: CancellationException) {
                    aliYunStatus = HttpRequestStatus.NONE
                    throw e
                }
                requestAliYun()
            }
        } else {
            // NONE means a Wispr error is reported at once, because reportWisprError notifies for
            // NONE.
            aliYunStatus = HttpRequestStatus.NONE
        }
    }
}
