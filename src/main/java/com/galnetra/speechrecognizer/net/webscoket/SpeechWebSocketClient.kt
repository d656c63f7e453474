/*
 * Streams recorded PCM audio to a speech recognition server over a WebSocket and returns the final
 * text, with an HTTP recognizer as the fallback. connect opens the socket, onOpen moves the status
 * to CONNECTED, and sendAuth sends the auth message, flushes buffered audio and starts a
 * one-second timer that sends one chunk per tick. commit stops the timer, can reject silent audio,
 * and then either sends the remaining audio plus a commit message or hands all audio to
 * SpeechHttpManager. Failures go through handleError, which retries within the connect and open
 * budgets or marks the client ERROR_NEED_HTTP so the next commit uses HTTP. status, packetPosition
 * and socketGeneration are shared by all callbacks, and audio sends are synchronized on the client
 * instance.
 */
package com.galnetra.speechrecognizer.net.webscoket

import android.os.Environment
import com.galnetra.speechrecognizer.SpeechErrorType
import com.galnetra.speechrecognizer.WebSocketStatus
import com.galnetra.speechrecognizer.net.encoder.MessageEncoder
import com.galnetra.speechrecognizer.net.http.SpeechHttpManager
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.fastjson.JSON
import java.io.File
import java.io.FileOutputStream
import java.net.Proxy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import okio.ByteString
import okio.ByteString.Companion.toByteString
import unnamed.AudioDataHelper
import kotlinx.coroutines.Dispatchers
import okhttp3.OkHttpClient as HttpClient2
import okhttp3.Request as HttpRequest
import okhttp3.Response
import kotlinx.coroutines.SupervisorJob
import unnamed.JsonMessageEncoder
import unnamed.MessagePackEncoder
import unnamed.SpeechGatewayConfig
import unnamed.SpeechRecordManager
import unnamed.VoiceTokenManager
import unnamed.WebSocketEventListener
import unnamed.isDebug as isDebug4
import unnamed.logError
import unnamed.newWebSocket
import unnamed.resolveLanguages
import unnamed.trackEvent

/**
 * One instance handles one recording session. Settings decide the wire encoding (MessagePack when
 * enableSpeechDetect is set, otherwise JSON), whether silent audio aborts the commit, and whether
 * a language list is sent.
 */
class SpeechWebSocketClient(val setting: SpeechRecordManager.Settings) {

    /**
     * Supplied by the caller as both the audio source and the result sink. The volume check and
     * the debug save call getRemainAudioData(false), while the commit path and the HTTP fallback
     * use the default true.
     */
    interface Listener {
        fun onGetMessage(text: String?)
        fun onRecognizerError(errorType: SpeechErrorType)
        fun getPendingData(): List<ByteArray>
        fun getAudioData(): ByteArray?
        fun getRemainAudioData(needRemove: Boolean = true): List<ByteArray>
    }

    /**
     * Replaced on every connect, which cancels the previous socket first; it is set to null only
     * by disconnect.
     */
    private var webSocket: WebSocket? = null
    var listener: Listener? = null
    private var dataTimer: Timer? = null
    /**
     * Start index stamped on each audio message; it grows by the number of chunks sent, so the
     * commit message carries the total chunk count. It is reset to 0 by connect and disconnect.
     */
    private var packetPosition = 0
    /**
     * doCommitAction streams over the socket only while this is true; every downgrade path clears
     * it.
     */
    private var authSent = false
    /**
     * Set by commit and cleared only by disconnect. Once set, any stream error goes straight to
     * HTTP, and a later sendAuth commits at once instead of starting the timer.
     */
    private var committed = false
    private var connectStartTime = 0L
    private var commitTime = 0L
    private var authStartTime = 0L
    private var sessionId: String? = null
    /**
     * Incremented on every connect call, including calls that stop because the token is missing,
     * so token retries use up the same budget of 3.
     */
    private var connectCount = 0
    /**
     * Counts successful onOpen callbacks; canReopen limits reconnects after an established stream
     * breaks.
     */
    private var openCount = 0
    /**
     * Set by doHttpFallback so the HTTP request runs only once, and it silences failure and close
     * callbacks; connect resets it.
     */
    private var downgradedToHttp = false
    /**
     * Bumped by each connect and captured by that socket's listener, so callbacks from a replaced
     * socket are dropped. After a second connect this value is 2, and a late onFailure from the
     * first socket still holds 1 and is ignored.
     */
    private var socketGeneration = 0
    private val maxConnectCount = 3
    private val maxOpenCount =3

    // 非调试模式下禁用代理
    private val httpClient = HttpClient2.Builder()
        .readTimeout(30, TimeUnit.SECONDS)
        .connectTimeout(30, TimeUnit.SECONDS)
        .proxy(if (isDebug4()) null else Proxy.NO_PROXY)
        .pingInterval(5, TimeUnit.SECONDS)
        .build()

    /**
     * SupervisorJob keeps a failed commit coroutine from cancelling the scope; work runs on the IO
     * dispatcher.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // 状态
    private var status: WebSocketStatus = WebSocketStatus.NONE

    /**
     * RMS of every chunk sent in the current connection. It is reported with the final result and
     * cleared on connect and after a final text.
     */
    private val volumes = arrayListOf<Double>()

    private val httpManager: SpeechHttpManager by lazy {
        SpeechHttpManager(setting)
    }

    /**
     * Chosen once per instance. connect adds the matching "Encoding: msgpack" header in the same
     * case, and binary frames are parsed only in that mode.
     */
    private val encoder: MessageEncoder =
        if (setting.enableSpeechDetect) MessagePackEncoder() else JsonMessageEncoder()

    /**
     * handleError ignores every error once the status is one of these.
     */
    private fun isTerminated() =
        status == WebSocketStatus.END || status == WebSocketStatus.STOP || status == WebSocketStatus.ERROR

    /**
     * HTTP handshake codes treated as a rejected token. Only onFailure passes a response, so close
     * and message errors never take this path.
     */
    private fun isAuthErrorCode(code: Int?): Boolean = code == 400 || code == 401 || code == 403

    /**
     * Marks the client ERROR_NEED_HTTP and stops the timer so the next commit goes to HTTP.
     * Clearing authSent keeps doCommitAction off the socket. It also requests the other token if
     * it is empty.
     */
    private fun downgradeOnTokenError() {
        downgradeToHttp()
        dataTimer?.cancel()
        logError("[WebSocket] wispr flow token 异常")
        authSent = false
        val vtm = VoiceTokenManager
        if (vtm.aliYunToken.isNullOrEmpty()) {
            vtm.requestAliYunToken()
        }
    }

    /**
     * Returns false when no token is cached. In that case it either fetches a new one and calls
     * connect again on success, or downgrades. The caller must return at once because the retry
     * runs asynchronously.
     */
    private fun ensureToken(): Boolean {
        if (getToken().isEmpty()) {
            trackError("token_invalid_reCheckToken_canReconnect:${canReconnect()}")
            if (canReconnect()) {
                VoiceTokenManager.requestVoiceToken(
                    success = { connect() },
                    fail = { downgradeOnTokenError() }
                )
            } else {
                downgradeOnTokenError()
            }
            return false
        }
        return true
    }

    /**
     * Checks run in priority order: terminated errors are ignored, errors after a commit go
     * straight to HTTP, token rejections fetch a new token, and other errors reconnect within a
     * budget that depends on whether the socket had reached CONNECTED.
     */
    private fun handleError(response: Response?, errorReason: String?) {
        if (isTerminated()) {
            logError("[WebSocket] 识别已结束(status: $status), 忽略异常: $errorReason")
            return
        }
        // 已提交后出现异常，直接走http兜底
        if (committed) {
            doHttpFallback()
            trackError("$errorReason commited_do_http")
            return
        }

        // Fetches a fresh token and reconnects only while the connect budget allows; otherwise the
        // next commit uses HTTP.
        if (isAuthErrorCode(response?.code)) {
            trackError("token_invalid_retry_canReconnect: ${canReconnect()}")
            if (canReconnect()) {
                logError("[WebSocket] token 异常, 重新获取token")
                VoiceTokenManager.requestVoiceToken(
                    success = { connect() },
                    fail = { downgradeOnTokenError() }
                )
            } else {
                logError("[WebSocket] token 异常, 重新获取token并连接仍然失败")
                downgradeOnTokenError()
            }
            return
        }

        // Relies on the ordering of WebSocketStatus. Any state before CONNECTED means the
        // handshake itself failed, so the connect budget applies.
        if (status < WebSocketStatus.CONNECTED) {
            trackError("websocket_connect_error_$errorReason")
            logError("[WebSocket] 未完成连接但是出现异常, 尝试重连")
            if (canReconnect()) {
                connect()
            } else {
                logError("[WebSocket] 重新连接仍然失败,提交之后走http连接")
                authSent = false
                downgradeToHttp()
                dataTimer?.cancel()
            }
        } else if (status == WebSocketStatus.STOP) {
            logError("[WebSocket] 连接已停止, 不需要处理")
        } else {
            trackError("websocket_stream_error_$errorReason")
            // An established stream broke, so the open budget applies. connect restarts
            // packetPosition at 0, and sendAuth then resends whatever getPendingData returns.
            if (canReopen()) {
                connect()
            } else {
                logError("[WebSocket] 重新连接仍然失败,提交之后走http连接")
                authSent = false
                downgradeToHttp()
                dataTimer?.cancel()
            }
        }
    }

    /**
     * Sets the status unconditionally, unlike switchStatus, so connect can move it back to
     * START_CONNECT on a reconnect.
     */
    private fun updateStatus(newStatus: WebSocketStatus) {
        logError("[WebSocket] 切换状态: $newStatus")
        status = newStatus
    }

    // 只允许向后切换状态，切换成功后执行回调
    private fun switchStatus(newStatus: WebSocketStatus, success: () -> Unit) {
        if (newStatus > status) {
            logError("[WebSocket] 切换状态: $newStatus")
            status = newStatus
            success()
        } else {
            logError("[WebSocket] 切换状态不合法,newStatus: $newStatus, currentSocketStatus: $status")
        }
    }

    /**
     * Safe to call again: it cancels the timer and the old socket, bumps the generation, resets
     * per-connection state and opens a fresh socket. With enableDebug set, no socket is opened and
     * the status goes straight to ERROR_NEED_HTTP.
     */
    fun connect() {
        logError(
            "[WebSocket] connect " +
                    "currentConnectCount: $connectCount " +
                    "currentOpenCount: $openCount"
        )
        if (setting.enableDebug) {
            logError("[WebSocket] forceAliYun=true, skip WebSocket, downgrade to HTTP (AliYun)")
            downgradeToHttp()
            return
        }
        // Counted before the token check, so a missing token still uses one attempt of the budget.
        connectCount++

        if (!ensureToken()) {
            logError("[WebSocket] connect token is empty, 重新获取token")
            return
        }

        connectStartTime = System.currentTimeMillis()
        packetPosition = 0
        authSent = false
        downgradedToHttp = false
        dataTimer?.cancel()
        webSocket?.cancel()
        // Captured by the listener below and compared in onClosed and onFailure to drop events
        // from older sockets.
        val generation = ++socketGeneration
        volumes.clear()
        updateStatus(WebSocketStatus.START_CONNECT)
        val encoding = if (setting.enableSpeechDetect) "msgpack" else ""
        val builder = HttpRequest.Builder()
        if (encoding.isNotEmpty()) {
            builder.addHeader("Encoding", encoding)
        }
        // The token goes in the query string as client_key with a Bearer prefix, and it is also
        // sent again in the auth message.
        val paramsContent = "?client_key=Bearer ${getToken()}"
        val request = builder
            .url(getWsUrl() + paramsContent)
            .build()

        webSocket = httpClient.newWebSocket(request, object : WebSocketEventListener() {

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosing(webSocket, code, reason)
                logError("[WebSocket] onClosed code: $code, reason: $reason")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosed(webSocket, code, reason)
                logError("[WebSocket] onClosing code: $code, reason: $reason, currentStatus: $status")
                // Answers the server's close; any exception from close is discarded so the error
                // handling below still runs.
                kotlin.runCatching {
                    webSocket.close(1000, null)
                }
                // Only the current socket reports a close as an error, and only if HTTP fallback
                // has not started.
                if (!downgradedToHttp && generation == socketGeneration) {
                    var messageContent = "close_code: $code $reason"
                    handleError(null, messageContent)
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                logError("[WebSocket] onFailure: ${t.message} response:${response} " +
                        " isDownGradeHttp: $downgradedToHttp")
                if (!downgradedToHttp && generation == socketGeneration) {
                    handleError(response, t.message)
                }
            }

            override fun onMessageText(webSocket: WebSocket, text: String) {
                logError("[WebSocket] onMessage text: $text")
                handleMessage(text)
            }

            // Binary frames are only meaningful in MessagePack mode. They are decoded to text and
            // then take the same handleMessage path as text frames.
            override fun onMessageBytes(webSocket: WebSocket, bytes: ByteString) {
                super.onMessageBytes(webSocket, bytes)
                if (setting.enableSpeechDetect) {
                    val content = encoder.parseMessage(bytes)
                    logError("[WebSocket] 收到二进制消息: $content")
                    handleMessage(content)
                } else {
                    logError("[WebSocket] 意外收到二进制消息，但配置为JSON模式")
                }
            }

            override fun onOpen(webSocket: WebSocket, response: Response) {
                val connectDuration = System.currentTimeMillis() - connectStartTime
                logError(
                    "[WebSocket] Connect Success onOpen duration: $connectDuration" +
                            "ms; currentOpenCount: $openCount" +
                            "; response: $response" +
                            " isDownGradeHttp: $downgradedToHttp"
                )
                trackEvent(
                    ":::accio_audio_websocket.connect_success", buildParams(
                        "duration" to connectDuration.toString(),
                        "isDownGradeHttp" to downgradedToHttp.toString(),
                    )
                )
                // Counted even when HTTP fallback has already started, so a late open still uses
                // up the open budget.
                openCount += 1
                // Once the HTTP fallback is running, a late open is only tracked and the socket is
                // left unauthenticated.
                if (downgradedToHttp) {
                    trackEvent(
                        ":::accio_audio_websocket.connect_but_http", buildParams(
                            "duration" to connectDuration.toString(),
                            "isDownGradeHttp" to downgradedToHttp.toString()
                        )
                    )
                    return
                }
                switchStatus(WebSocketStatus.CONNECTED) {
                    sendAuth()
                }
            }
        })
        // Only the first connect warms up the HTTP manager; later calls are tracked as restarts.
        if (connectCount > 1) {
            trackEvent("accio_audio_websocket.restart", buildParams())
        } else {
            trackEvent("accio_audio_websocket.start", buildParams())
            httpManager.warmUp()
        }
    }

    /**
     * Sets STOP so later socket errors are ignored. Clearing the listener means no result or error
     * from a pending HTTP request reaches the caller.
     */
    fun disconnect() {
        stopAudioTimer()
        if (status != WebSocketStatus.END) {
            webSocket?.close(1000, "主动断开连接")
            webSocket = null
            logError("[WebSocket] 主动断开WebSocket连接")
        }
        updateStatus(WebSocketStatus.STOP)
        authSent = false
        committed = false
        packetPosition = 0
        listener = null
    }

    /**
     * committed is set before any other work. If authentication has not happened yet, sendAuth
     * will see the flag and commit right away. With enableAutoStop, silent audio ends in ERROR and
     * AUDIO_SILENCE without contacting the server.
     */
    fun commit() {
        logError("[WebSocket] commit")
        commitTime = System.currentTimeMillis()
        committed = true
        stopAudioTimer()
        if (setting.enableAutoStop && !checkVolume()) {
            logError("[WebSocket] commit 音频音量过小，不进行提交")
            updateStatus(WebSocketStatus.ERROR)
            listener?.onRecognizerError(SpeechErrorType.AUDIO_SILENCE)
            trackEvent("accio_audio.volume_invalid")
        } else {
            trackEvent("accio_audio.do_commit")
            doCommitAction()
        }
    }

    /**
     * There are three paths: an authenticated socket streams the rest of the audio and a commit
     * message, a downgraded client uses HTTP, and any other state uses HTTP and closes the socket.
     */
    private fun doCommitAction() {
        if (webSocket != null && authSent) {
            trackEvent(
                ":::accio_audio_websocket.commit_status",
                buildParams("status" to "success")
            )

            // Holds the same monitor as the timer task, so the last timer chunk and the remaining
            // chunks cannot interleave. For example, if 5 timer chunks were sent at positions 0 to
            // 4, the 3 remaining chunks go from position 5 and the commit reports 8.
            scope.launch {
                synchronized(this@SpeechWebSocketClient) {
                    val listener = this@SpeechWebSocketClient.listener
                    val remainList = listener?.getRemainAudioData()
                    if (!remainList.isNullOrEmpty()) {
                        val remainListSize = remainList.size
                        val volumeList = remainList.map { calcRms(it) }
                        volumes.addAll(volumeList)
                        val message = encoder.encodeAudioListMessage(        // 直接使用字节数组
                            remainList, volumeList, packetPosition
                        )
                        sendRaw(message)
                        packetPosition += remainList.size
                        logError("[WebSocket] send 剩余的所有音频数据remainList: ${remainListSize} packetPosition: $packetPosition")
                    }
                    val commitMessage = encoder.encodeCommitMessage(packetPosition)
                    sendRaw(commitMessage)
                    val format = if (setting.enableSpeechDetect) "二进制" else "JSON"
                    logError("[WebSocket] 发送commit消息，总包数: $packetPosition ($format)")
                }
            }
        } else if (status == WebSocketStatus.ERROR_NEED_HTTP) {
            doHttpFallback()
        } else {
            trackEvent(
                ":::accio_audio_websocket.commit_status",
                buildParams("status" to "waiting_connect")
            )
            logError("[WebSocket] doCommitAction " +
                    "error websocket连接失败或者没有认证完成")
            doHttpFallback()
            webSocket?.close(1000, "down_grade_http")
        }
    }

    /**
     * Runs once per connection because of the flag. The first HTTP text moves the status to END
     * and is delivered, and later texts are dropped. Errors move the status to ERROR.
     */
    private fun doHttpFallback() {
        if (downgradedToHttp) {
            logError("[WebSocket] doHttpRequest return")
            return
        }
        downgradedToHttp = true
        logError("[WebSocket] 进行http兜底, 获取所有音频数据, setting.downGradeAliYun: ${setting.enablePunctuation}")
        httpManager.recognizeVoice(getDowngradeHosts(),
            setting.enablePunctuation,
            object : SpeechHttpManager.Listener {
                override fun onGetMessage(text: String?) {
                    if (status != WebSocketStatus.END) {
                        updateStatus(WebSocketStatus.END)
                        listener?.onGetMessage(text)
                    }
                }

                override fun onRecognizerError(errorType: SpeechErrorType) {
                    updateStatus(WebSocketStatus.ERROR)
                    listener?.onRecognizerError(errorType)
                }

                // Gives the HTTP recognizer all unsent audio: the pending buffer first, then the
                // remaining chunks, with the removing variant of getRemainAudioData.
                override fun getPendingData(): MutableList<ByteArray?> {
                    val remainList = mutableListOf<ByteArray?>()
                    val dataList1 = listener?.getPendingData()
                    if (dataList1 != null) {
                        logError("[WebSocket] getPendingData size: ${dataList1.size}")
                        remainList.addAll(dataList1)
                    }
                    val dataList2 = listener?.getRemainAudioData()
                    if (dataList2 != null) {
                        logError("[WebSocket] getRemainAudioData size: ${dataList2.size}")
                        remainList.addAll(dataList2)
                    }
                    return remainList
                }
            })
    }

    /**
     * Sends nothing itself; it warms up HTTP and sets ERROR_NEED_HTTP, which doCommitAction checks
     * at commit time.
     */
    private fun downgradeToHttp() {
        httpManager.warmUp()
        updateStatus(WebSocketStatus.ERROR_NEED_HTTP)
    }

    /**
     * Returns "1" for every connect after the first, which marks retries in the tracking events.
     */
    private fun retryParam(): String {
        return if (connectCount > 1) "1" else "0"
    }

    /**
     * Returns the resolved languages only when enableInterimResult is set, otherwise an empty
     * list. The same list goes into the auth message and to the HTTP recognizer.
     */
    private fun getDowngradeHosts(): List<String>  {
        return if (setting.enableInterimResult) {
            resolveLanguages(setting.language)
        } else {
            listOf()
        }
    }

    /**
     * An empty string stands for a missing token, which ensureToken treats as a reason to refetch.
     */
    private fun getToken(): String {
        return VoiceTokenManager.currentToken ?: ""
    }

    /**
     * Every event carries type, retry and status. Caller pairs are added last and replace those
     * keys, so a commit_status event reports "success" instead of the numeric status.
     */
    private fun buildParams(vararg pairs: Pair<String, String?>): Map<String, String?> {
        val map = HashMap<String, String?>()
        map["type"] = getTransportType()
        map["retry"] = retryParam()
        map["status"] = status.value.toString()
        map.putAll(pairs)
        return map
    }
    private fun getTransportType(): String {
        return "websocket"
    }

    /**
     * Uses setting.token as the host when it is non-empty, otherwise the platform host.
     */
    private fun getWsUrl(): String {
        val gateway = setting.token.let {
            if (it.isEmpty()) {
                SpeechGatewayConfig.platformHost
            } else {
                it
            }
        }
        return "wss://${gateway}/api/v1/dash/client_ws"
    }

    /**
     * Dispatches on the "status" field. "auth" stores the session id used in error tracking. A
     * final "text" ends the session and delivers the text, while non-final texts are only logged.
     * An unknown status with an "error" field goes to handleError. Parse exceptions go to
     * handleError as well.
     */
    private fun handleMessage(text: String?) {
        try {
            val json = JSON.parseObject(text)
            when (json.getString("status")) {
                "auth" -> {
                    logError("[WebSocket] 收到认证成功")
                    sessionId = json.getString("id")
                    trackEvent(
                        ":::accio_audio_websocket.auth_success", buildParams(
                            "duration" to
                                    (System.currentTimeMillis() - authStartTime).toString()
                        )
                    )
                }

                "info" -> {
                    val info = json.getJSONObject("message")
                    val e = info?.getString("event")
                    logError("[WebSocket] 收到info消息: $e")
                }

                "text" -> {
                    val body = json.getJSONObject("body")
                    val text = body?.getString("text")
                    val isFinal = json.getBoolean("final")
                    val commitDuration = System.currentTimeMillis() - commitTime
                    logError(
                        "[WebSocket] 收到文本识别结果: $text duration: $commitDuration" +
                                "ms body:$body; isFinal: $isFinal"
                    )
                    if (isFinal) {
                        updateStatus(WebSocketStatus.END)
                        listener?.onGetMessage(text)
                        // The result is delivered before tracking, and runCatching keeps a missing
                        // body field or a tracking failure from reaching the catch below.
                        runCatching {
                            trackEvent(
                                ":::accio_audio_websocket.recg_success", buildParams(
                                    "duration" to commitDuration.toString(),
                                    "id" to json.getString("id"),
                                    "token" to body.getString("generated_tokens"),
                                    "text" to text,
                                    "detected_language" to body.getString("detected_language"),
                                    "volume" to volumes.toString()
                                )
                            )
                        }
                        // Cleared after reporting so that a later session does not repeat these
                        // values.
                        volumes.clear()
                    }
                }

                else -> {
                    val errorMsg = json.getString("error")
                    if (errorMsg != null) {
                        logError("[WebSocket] WebSocket错误: $errorMsg")
                        handleError(null, errorMsg)
                        return
                    }
                }
            }
        } catch (e: Exception) {
            logError("[WebSocket] 处理消息异常: ${e.message}")
            handleError(null, e.message)
        }
    }

    /**
     * 认证发送，发送pending数据
     */
    private fun sendAuth() {
        val set = getDowngradeHosts()
        //发送认证
        val authMessage = encoder.encodeAuthMessage(getToken(), set, isDebug4())
        sendRaw(authMessage)
        val format = if (setting.enableSpeechDetect) "二进制" else "JSON"
        logError("[WebSocket] 发送认证消息 ($format)")

        authSent = true
        updateStatus(WebSocketStatus.AUTHED)
        // Audio buffered while connecting is sent in one message. After connect, packetPosition is
        // 0, so a batch of 4 chunks fills positions 0 to 3.
        listener?.getPendingData()?.takeIf { it.isNotEmpty() }?.let { values ->
            //重连并且发送历史音频数据
            val volumeList = values.map { calcRms(it) }
            volumes.addAll(volumeList)
            val message = encoder.encodeAudioListMessage(        // 直接使用字节数组
                values, volumeList, packetPosition
            )
            sendRaw(message)
            packetPosition += values.size
            logError("[WebSocket] 重连并且发送历史音频数据")
        }
        startAudioTimer()
        trackEvent(":::accio_audio_websocket.start_auth", buildParams())
        authStartTime = System.currentTimeMillis()
    }

    /**
     * Strings are sent as text frames and byte arrays as binary frames. Other types are ignored,
     * and nothing is sent while there is no socket.
     */
    private fun sendRaw(message: Any) {
        when (message) {
            is String -> {
                webSocket?.send(message)
            }
            is ByteArray -> {
                webSocket?.send(message.toByteString())
            }
        }
    }

    /**
     * 调试用：将当前音频数据合并为WAV文件保存到本地
     */
    fun saveDebugAudioFile() {
        try {
            logError("[WebSocket] [DEBUG] 开始保存音频文件...")
            val allAudioData = mutableListOf<ByteArray>()
            listener?.getPendingData()?.let {
                logError("[WebSocket] [DEBUG] 获取到pending音频数据 ${it.size} 段")
                allAudioData.addAll(it)
            }
            listener?.getRemainAudioData(false)?.let {
                logError("[WebSocket] [DEBUG] 获取到剩余音频数据 ${it.size} 段")
                allAudioData.addAll(it)
            }
            if (allAudioData.isEmpty()) {
                logError("[WebSocket] [DEBUG] 没有音频数据可保存")
                return
            }
            val pcmData = AudioDataHelper.mergeAudioData(allAudioData)
            logError("[WebSocket] [DEBUG] 合并音频数据完成，总大小: ${pcmData.size} bytes")
            val wavData = AudioDataHelper.pcmToWav(pcmData)
            logError("[WebSocket] [DEBUG] 转换为WAV格式完成，大小: ${wavData.size} bytes")
            val fileName = "accio_debug_audio_" +
                    SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date()) + ".wav"
            // Any exception while preparing the external directory, including the explicit
            // not-writable check, switches to internal storage.
            val file = try {
                val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val debugDir = File(downloadDir, "AccioDebugAudio")
                if (!debugDir.exists()) {
                    debugDir.mkdirs()
                    logError("[WebSocket] [DEBUG] 创建调试音频目录: ${debugDir.absolutePath}")
                }
                val target = File(debugDir, fileName)
                if (!debugDir.canWrite()) {
                    throw Exception("外部存储不可写")
                }
                target
            } catch (e: Exception) {
                logError("[WebSocket] [DEBUG] 无法写入外部存储，使用内部存储: ${e.message}")
                val context = SourcingBase.getInstance().applicationContext
                val debugDir = File(context.filesDir, "AccioDebugAudio")
                if (!debugDir.exists()) {
                    debugDir.mkdirs()
                    logError("[WebSocket] [DEBUG] 创建内部调试音频目录: ${debugDir.absolutePath}")
                }
                File(debugDir, fileName)
            }
            FileOutputStream(file).use {
                it.write(wavData)
                it.flush()
            }
            logError("[WebSocket] [DEBUG] 音频文件保存成功: ${file.absolutePath}")
            logError("[WebSocket] [DEBUG] 文件大小: ${file.length()} bytes")
            // 16kHz、16-bit 单声道
            val duration = pcmData.size / 2 / 16000.0
            logError("[WebSocket] [DEBUG] 音频时长约: ${"%.2f".format(duration)} 秒")
            logError("[WebSocket] [DEBUG] 音量统计: ${volumes.joinToString(",")}")
        } catch (e: Exception) {
            logError("[WebSocket] [DEBUG] 保存音频文件失败: ${e.message}")
        }
    }

    /**
     * If commit arrived before authentication finished, the commit runs now instead of starting to
     * stream. Otherwise a daemon timer sends one chunk immediately and then one every 1000 ms.
     */
    private fun startAudioTimer() {
        if (committed) {
            doCommitAction()
            return
        }
        dataTimer?.cancel()
        dataTimer = Timer("audioDataTimer", true)
        dataTimer?.schedule(object : TimerTask() {
            override fun run() {
                logError("[WebSocket] audioDataTimer run()")
                // Uses the same monitor as the commit coroutine, so packetPosition is never read
                // and advanced by two senders at once.
                synchronized(this@SpeechWebSocketClient) {
                    try {
                        listener?.getAudioData()?.let { audioData ->
                            val vol = calcRms(audioData)
                            volumes.add(vol)
                            val message = encoder.encodeAudioListMessage(        // 直接使用字节数组
                                listOf(audioData), listOf(vol), packetPosition
                            )
                            sendRaw(message)
                            packetPosition++
                        }
                    } catch (e: Exception) {
                        logError("[WebSocket] 发送音频数据异常: ${e.message}")
                    }
                }
            }
        }, 0L, 1000L)
        logError("[WebSocket] 开始音频数据采集任务(Timer)")
    }

    /**
     * Does nothing if no timer is running, so commit and disconnect can both call it.
     */
    private fun stopAudioTimer() {
        dataTimer?.let {
            it.cancel()
            dataTimer = null
            logError("[WebSocket] 停止音频数据定时任务(Timer)")
        }
    }

    /**
     * Errors before CONNECTED are tracked as connection errors and later ones as recognition
     * errors. Each includes the session id once auth has succeeded.
     */
    private fun trackError(reason: String) {
        var errorMsg = buildParams("reason" to reason, "id" to sessionId)
        logError("[WebSocket] trackError reason : $reason")
        if (status < WebSocketStatus.CONNECTED) {
            trackEvent(":::accio_audio_websocket.error", errorMsg)
        } else {
            trackEvent(":::accio_audio_websocket.recg_error", errorMsg)
        }
    }

    /**
     * 计算音频音量（RMS - Root Mean Square）
     * @param pcm PCM 16-bit 音频数据
     * @return 音量值（0.0 ~ 1.0）
     */
    private fun calcRms(pcm: ByteArray): Double {
        // Reads little-endian 16-bit samples and skips a trailing odd byte. For example, bytes
        // 0x00 and 0x40 form 16384, which normalizes to about 0.5, and the RMS of that single
        // sample is about 0.5.
        if (pcm.size < 2) return .0
        var sum = .0
        var count = 0
        var i = 0
        while (i + 1 < pcm.size) {
            val low = pcm[i].toInt() and 0xFF
            val high = pcm[i + 1].toInt() shl 8
            // toShort restores the sign, so 0xFFFF becomes -1.
            val sample = (high or low).toShort()
            val normalized = sample / 32767.0
            sum += normalized * normalized
            count++
            i += 2
        }
        return if (count > 0) {
            sqrt(sum / count)
        } else .0
    }

    /**
     * Reads the audio without removing it so the commit can still send it. An empty buffer fails
     * the check, and any exception passes it. The check passes if the average exceeds 0.02, the
     * maximum exceeds 0.03, or more than 20% of chunks exceed 0.02. Chunks of 0.01, 0.01 and 0.025
     * average 0.015 with a maximum of 0.025, but the ratio 1/3 is above 0.20, so they pass.
     */
    private fun checkVolume(): Boolean {
        return try {
            // 1. 收集音频数据
            val allAudioData = mutableListOf<ByteArray>()
            listener?.getPendingData()?.let {
                logError("[WebSocket] 音量检查-getPendingData ${it.size} 段")
                allAudioData.addAll(it)
            }
            listener?.getRemainAudioData(false)?.let {
                logError("[WebSocket] 音量检查-获取剩余音频数据 ${it.size} 段")
                allAudioData.addAll(it)
            }
            if (allAudioData.isEmpty()) {
                logError("[WebSocket] 音量检查-没有音频数据")
                return false
            }

            // 2. 计算总体音量统计
            val audioVolumeList = allAudioData.map {
                calcRms(it)
            }
            val totalVolume = audioVolumeList.average()
            val maxVolume = audioVolumeList.maxOrNull() ?: 0.0

            // 3. 计算有效音量段统计
            val totalSegments = audioVolumeList.size
            val validSegments = audioVolumeList.count { volume ->
                volume > 0.02  // 阈值
            }
            val validRatio = if (totalSegments > 0) {
                validSegments.toDouble() / totalSegments
            } else 0.0

            // 4. 综合判断（混合策略）
            val passCheck = totalVolume > 0.02 ||
                    maxVolume > 0.03 ||
                    validRatio > 0.20

            // 5. 记录日志
            logError(
                "[WebSocket] 音量检查-平均音量: ${"%.4f".format(totalVolume)}, " +
                        "最大音量: ${"%.4f".format(maxVolume)}, " +
                        "有效音量段占比: ${"%.2f".format(validRatio * 100)}%, " +
                        "总段数: $totalSegments, " +
                        "有效段数: $validSegments, " +
                        "检查结果: ${if (passCheck) "通过" else "不通过"}"
            )

            trackEvent(
                ":::accio_audio_websocket.volume_check",
                buildParams(
                    "average_volume" to "%.4f".format(totalVolume),
                    "max_volume" to "%.4f".format(maxVolume),
                    "valid_ratio" to "%.2f".format(validRatio),
                    "total_count" to totalSegments.toString(),
                    "valid_count" to validSegments.toString(),
                    "check_result" to if (passCheck) "pass" else "fail"
                )
            )

            passCheck
        } catch (e: Exception) {
            true
        }
    }

    /**
     * The budgets are separate: connectCount limits handshake retries and token retries, and
     * openCount limits reopening after an established stream breaks.
     */
    fun canReconnect(): Boolean = connectCount < maxConnectCount
    fun canReopen(): Boolean = openCount < maxOpenCount
}
