/*
 * Runs one speech-recognition session. startRecord registers app-status callbacks, replaces the
 * websocket client and the recorder, then asks for microphone permission. Once permission is
 * granted, it starts recording, signals ready, connects the websocket and arms a timeout. The
 * websocket pulls audio through listener callbacks and returns results or errors, which reach the
 * Settings listener. commitRecord or cancelRecord ends the session by clearing the timeout and
 * unregistering the callbacks. Pausing an activity or moving to the background while recording
 * cancels the session automatically.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.alibaba.support.base.activity.ParentBaseActivity
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galnetra.speechrecognizer.SpeechErrorType
import com.galnetra.speechrecognizer.SpeechStatusListener
import com.galnetra.speechrecognizer.audio.AudioRecorder
import com.galnetra.speechrecognizer.net.webscoket.SpeechWebSocketClient
import com.ut.mini.module.appstatus.UTAppStatusCallbacks
import com.ut.mini.module.appstatus.UTAppStatusRegHelper

class SpeechRecordManager(val setting: Settings) {
    private var audioRecorder: AudioRecorder? = null
    private var webSocketClient: SpeechWebSocketClient? = null
    /**
     * The listener is captured once at construction, so assigning setting.speechStatusListener
     * later has no effect on this manager.
     */
    private val statusListener: SpeechStatusListener? = setting.speechStatusListener
    val helper: AudioPermissionChecker by lazy { AudioPermissionChecker() }
    /**
     * Bound to the main looper, so the timeout runnable always runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the pending timeout so stopRecordTimeout can remove exactly that runnable. A null
     * value means no countdown is pending.
     */
    private var timeoutTask: Runnable? = null

    private val statusCallbacks = object : UTAppStatusCallbacks {
        override fun onActivityPaused(p0: Activity?) {
            logError("[Service] onActivityPaused p0:$p0")

            // Acts only while recording. The error is reported before cancelling, and reason "3"
            // marks a pause, while "1" marks the app going to the background.
            if (audioRecorder?.isRecording() == true) {
                statusListener?.onError(SpeechErrorType.BY_CANCEL)
                cancelRecord()

                trackEvent(":::accio_audio.stop",  mapOf(
                    "reason" to "3"
                ))
            }
        }

        override fun onActivityCreated(p0: Activity?, p1: Bundle?) {
        }

        override fun onActivityStarted(p0: Activity?) {
        }

        override fun onActivityResumed(p0: Activity?) {
        }

        override fun onActivityStopped(p0: Activity?) {
        }

        override fun onActivityDestroyed(p0: Activity?) {
        }

        override fun onSwitchBackground() {
            logError("[Service] onSwitchBackground cancelRecord")
            if (audioRecorder?.isRecording() == true) {
                statusListener?.onError(SpeechErrorType.BY_CANCEL)
                cancelRecord()

                trackEvent(":::accio_audio.stop",  mapOf(
                    "reason" to "1"
                ))
            }
        }

        override fun onSwitchForeground() {
            logError("[Service] onSwitchForeground")
        }

        override fun onActivitySaveInstanceState(p0: Activity?, p1: Bundle?) {
        }
    }

    fun startRecord(context: Context): Boolean {
        UTAppStatusRegHelper.registerAppStatusCallbacks(statusCallbacks)
        
        // 创建新的webSocketClient，传递Settings
        webSocketClient?.disconnect()
        // The old client is disconnected before it is replaced, so only one client is ever held.
        // Each new client receives the current Settings.
        webSocketClient = SpeechWebSocketClient(setting)
        
        audioRecorder?.stopRecord()
        audioRecorder = AudioRecorder()
        logError("\n[Service] startRecord")

        // Permission is handled asynchronously, so the session continues in these callbacks, and
        // outcomes reach the caller only through the status listener.
        helper.requestRecordAudioPermission(
            context,
            successCallBack = {
                reportEvent("accio_audio.audio_permission_success")
                audioRecorder?.setListener(statusListener)
                val started = try {
                    // A missing recorder counts as not started.
                    audioRecorder?.startRecord() ?: false
                } catch (e: Exception) {
                    trackEvent(":::accio_audio.audio_error", mapOf("error" to "audio_fail_${e.message}_context:${context is ParentBaseActivity}"))

                    statusListener?.onError(SpeechErrorType.AUDIO_RECORD_ERROR)

                    // The exception path returns without connecting or arming the timeout, the
                    // same result as started being false, but it also tracks the failure message.
                    return@requestRecordAudioPermission
                }
                if (!started) {
                    statusListener?.onError(SpeechErrorType.AUDIO_RECORD_ERROR)
                } else {
                    logError("[Service] statusListener?.onReady()")
                    statusListener?.onReady()
                    // The websocket is connected only after recording has started and onReady has
                    // been sent, and the timeout is armed after the connect call.
                    connectWebSocketAndAuth()
                    startRecordTimeout()
                }
            },
            failCallback = {
                reportEvent("accio_audio.audio_permission_error")

                statusListener?.onError(SpeechErrorType.PERMISSION_DENIED)
            }
        )
        // Returns true even when permission is denied or recording fails.
        return true
    }


    fun connectWebSocketAndAuth() {
        logError("[Service] connectWebSocketAndAuth")
        // The listener is installed before connect, so the client has its callbacks from the
        // moment the connection begins.
        webSocketClient?.listener = object : SpeechWebSocketClient.Listener {
            override fun onGetMessage(text: String?) {

                logError("[Service] onGetMessage: $text")

                // 释放录音资源
                audioRecorder?.release()
                // The recorder is released on the calling thread before the listener is notified
                // on the main thread. Null or empty text is reported as RESULT_EMPTY_ERROR.
                runOnMainThread {
                    if (text.isNullOrEmpty()) {
                        statusListener?.onError(com.galnetra.speechrecognizer.SpeechErrorType.RESULT_EMPTY_ERROR)
                    } else {
                        statusListener?.onGetMessage(text)
                    }
                }
            }

            override fun onRecognizerError(errorType: SpeechErrorType) {
                // 语音识别错误，释放资源并通知
                logError("[Service] onRecognizerError")
                audioRecorder?.release()
                runOnMainThread {
                    // The timeout is stopped on the main thread, so onSpeechTimeOut cannot fire
                    // after a recognition error.
                    stopRecordTimeout()
                    statusListener?.onError(errorType)
                }
            }

            override fun getAudioData(): ByteArray? {
                // Returns one chunk of audio, or null when there is no recorder.
                return audioRecorder?.pollVoiceData()
            }

            override fun getPendingData(): List<ByteArray> {
                return audioRecorder?.getPendingPcmList() ?: emptyList()
            }

            override fun getRemainAudioData(needRemove: Boolean): List<ByteArray> {
                // Returns an empty list when there is no recorder, so the client never receives
                // null.
                return audioRecorder?.drainVoiceQueue(needRemove) ?: emptyList()
            }
        }
        webSocketClient?.connect()
    }

    fun commitRecord() {
        logError("[Service] commitRecord")
        // 停止录音，然后提交流
        stopRecordTimeout() // 停止超时检测
        // The timeout is stopped first so it cannot fire mid-commit, and recording stops before
        // the stream is committed.
        audioRecorder?.stopRecord()
        webSocketClient?.commit()
        UTAppStatusRegHelper.unRegisterAppStatusCallbacks(statusCallbacks)
    }

    fun cancelRecord() {
        // 取消识别，停止录音并断开WebSocket连接
        logError("[Service] cancelRecord audioRecorder != null : ${audioRecorder != null}")
        stopRecordTimeout() // 停止超时检测
        audioRecorder?.stopRecord()
        // Disconnects rather than commits, so no recognition result is requested.
        webSocketClient?.disconnect()
        UTAppStatusRegHelper.unRegisterAppStatusCallbacks(statusCallbacks)
    }
    
    /**
     * 设置 PageTrackInfo
     */
    fun setPageTrackInfo(pageTrackInfo: PageTrackInfo?) {
        logError("[Service] setPageTrackInfo pageTrackInfo: $pageTrackInfo")
        updatePageTrackInfo(pageTrackInfo)
    }

    fun setTraceId(traceId: String) {
        updateTraceId(traceId)
    }
    
    /**
     * 开始录音超时检测
     */
    fun startRecordTimeout() {
        logError("[Service] startRecordTimeout 开始倒计时")
        // Clears any earlier countdown so that only one is ever pending. Calling this again
        // restarts the countdown.
        stopRecordTimeout()
        timeoutTask = Runnable {
            logError("[Service] 录音超时，自动提交录音")
            reportEvent("accio_audio.record_timeout")
            statusListener?.onSpeechTimeOut()
        }
        // With the default of 120 seconds, the delay is 120 × 1000L = 120000 ms, computed as a
        // Long. When the timeout fires, it only reports an event and calls onSpeechTimeOut.
        mainHandler.postDelayed(timeoutTask!!, setting.maxRecordSeconds * 1000L)
    }
    
    /**
     * 停止录音超时检测
     */
    fun stopRecordTimeout() {
        // Does nothing when no countdown is pending.
        timeoutTask?.let {
            logError("[Service] stopRecordTimeout 停止倒计时")
            mainHandler.removeCallbacks(it)
            timeoutTask = null
        }
    }

    /**
     * A mutable configuration. A SpeechWebSocketClient receives the whole object at each start,
     * and maxRecordSeconds is read each time the timeout is armed.
     */
    class Settings {
        var endpointUrl: String = "https://nls-gateway-singapore.aliyuncs.com/stream/v1/FlashRecognizer"
        var token: String = SpeechGatewayConfig.platformHost
        // 语音语言，默认英文
        var language: String = "en"
        // 录音最大时长，默认120秒
        var maxRecordSeconds: Int = 120
        var enableInterimResult: Boolean = true
        var enablePunctuation: Boolean = true
        var enableVad: Boolean = false
        var enableSpeechDetect: Boolean = true
        var enableAutoStop: Boolean = true
        var enableOffline: Boolean = false
        var enableDebug: Boolean = false
        // 识别监听
        var speechStatusListener: SpeechStatusListener? = null
    }
}
