/*
 * Runs a voice-to-text flow for a compose bar. A start request checks a speech switch and the
 * network, fetches a token if none is cached, and then starts a lazily built recognizer.
 * Recognizer callbacks are reposted to the main looper, where readiness shows an overlay panel,
 * volume updates drive a Lottie wave and a delayed hint, and a final message fills the compose
 * bar. The flags active, requesting, stopRequested and destroyed gate the entry points, so
 * duplicate starts, late callbacks and work after destroy are dropped. The callback field reports
 * the panel being shown (true) or hidden (false).
 */
package com.galnetra.work.widget.voice

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galnetra.android.app.R
import com.galnetra.android.input.config.AccioSpeechSwitch
import com.galnetra.speechrecognizer.SpeechErrorType
import com.galnetra.speechrecognizer.SpeechStatusListener
import com.galnetra.speechrecognizer.VolumeStatus
import com.galnetra.work.widget.ComposeBar
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.intl.android.network.util.NetworkUtil
import java.util.UUID
import unnamed.AccioDPLToast
import unnamed.MapUtils
import unnamed.createPair
import unnamed.SpeechRecordManager
import unnamed.SpeechGatewayConfig
import unnamed.UtTrackManager
import unnamed.VoiceTokenManager

/**
 * Owns the Work-local voice input state machine and overlaid voice panel.
 */
internal class ComposeVoiceController(
    private val composeBar: ComposeBar,
    private val activity: Activity
) {
    companion object {
        private const val LOG_TAG = "AccioWork-ComposeVoice"
        private const val GATE_TAG = "AccioVoiceGate"
        /**
         * Time a non-speaking volume status must last before the "no voice" hint appears.
         */
        private const val HIDE_DELAY_MS = 1000L
    }

    /**
     * Panel views stay null until ensureViewInflated runs, so every later access uses safe calls.
     */
    private var panel: View? = null
    private var statusText: TextView? = null
    private var sendingAnimation: LottieAnimationView? = null
    private var waveAnimation: LottieAnimationView? = null
    private var sendButton: ImageView? = null
    private var closeButton: ImageView? = null

    /**
     * Receives true when the panel becomes active and false when it is dismissed, or destroyed
     * while active; it is cleared in destroy.
     */
    var callback: ((Boolean) -> Unit)? = null
    /**
     * True from showVoicePanel until dismissVoicePanel; the listener handlers and resetSendButton
     * drop work when it is false.
     */
    private var active = false
    /**
     * True while a token request is outstanding, so startVoiceInput ignores taps until a token
     * callback clears it.
     */
    private var requesting = false
    private var destroyed = false
    private var startTime: Long = 0
    /**
     * Makes sure each session commits the recording at most once.
     */
    private var stopRequested = false
    private var hideRunnable: Runnable? = null
    /**
     * Listener and token callbacks all hop onto this main-looper handler, so the flags above are
     * read and written on one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Read once; any exception while reading the runtime context yields false.
     */
    private val accioCn: Boolean by lazy {
        runCatching { SourcingBase.getInstance().runtimeContext.isAccioCnApp }
            .getOrDefault(false)
    }
    /**
     * Built on first use, when the listener property below is already initialised;
     * startRecognition reapplies configureRecognizer to its settings each session, so switch
     * changes take effect without rebuilding.
     */
    private val recognizer: SpeechRecordManager by lazy {
        SpeechRecordManager.Settings().let { settings ->
            configureRecognizer(settings)
            settings.speechStatusListener = listener
            SpeechRecordManager(settings)
        }
    }

    /**
     * Last status seen. updateWaveAnimation compares the new status with this before
     * handleVolumeStatus overwrites it, so that order matters.
     */
    private var volumeStatus = VolumeStatus.NONE
    /**
     * One shared instance so removeCallbacks can cancel a pending wave tail.
     */
    private val waveStartRunnable = Runnable { playWaveAnimation() }
    private var textState = VoiceTextState.HIDDEN

    private val listener = object : SpeechStatusListener {
        override fun onReady() {
            handler.post { handleReady() }
        }

        override fun onVolumeStatusChange(volumeStatus: VolumeStatus, volume: Float) {
            handler.post { handleVolume(volumeStatus) }
        }

        override fun onSpeechTimeOut() {
            handler.post { handleTimeOut() }
        }

        override fun onGetMessage(message: String?) {
            handler.post { handleMessage(message) }
        }

        override fun onError(errorType: SpeechErrorType) {
            handler.post { handleError(errorType) }
        }

        // Not gated on active; showVoicePanel itself ignores readiness after destroy or while
        // already active.
        private fun handleReady() {
            showVoicePanel()
        }

        private fun handleVolume(volumeStatus: VolumeStatus) {
            if (destroyed || !active) return
            handleVolumeStatus(volumeStatus)
        }

        private fun handleTimeOut() {
            if (destroyed || !active) return
            AccioDPLToast.showText(activity, activity.getString(R.string.audio_time_out))
            stopVoiceInput(true)
        }

        // A null or empty result still closes the panel, but fills no text and sends no success
        // event. Duration is whole seconds, e.g. 2500 ms gives "2".
        private fun handleMessage(message: String?) {
            if (destroyed || !active) return
            if (!message.isNullOrEmpty()) {
                composeBar.setText(message)
                composeBar.requestFocusAndShowKeyboard()
                val duration = (System.currentTimeMillis() - startTime) / 1000
                val params = MapUtils.of("duration" createPair duration.toString())
                UtTrackManager.trackClick(":::accio_input.voice_succ", params)
            }
            dismissVoicePanel()
        }

        // Cancel errors that arrive after the panel has closed are ignored; any other error shows
        // a toast even when inactive.
        private fun handleError(error: SpeechErrorType) {
            if (destroyed || (!active && error == SpeechErrorType.BY_CANCEL)) return
            showError(error)
        }
    }

    val isPanelActive: Boolean
        get() = active

    /**
     * Returns silently if destroyed, already active or waiting for a token. When accioCn is set
     * and the switch hides speech, nothing is tracked either. The network check runs before any
     * token work.
     */
    fun startVoiceInput() {
        if (destroyed || active || requesting) return
        val speechSwitch = AccioSpeechSwitch.getInstance()
        val showSpeech = speechSwitch.isShowSpeech
        if (accioCn && !showSpeech) {
            return
        }
        UtTrackManager.trackClick(":::accio_input.voice_clk", emptyMap())
        if (!NetworkUtil.isNetworkConnected(SourcingBase.getInstance().applicationContext)) {
            showError(SpeechErrorType.NO_NETWORK)
            return
        }
        // This branch uses a separate token: a cached one starts at once, otherwise the recognizer
        // starts only after onUrlReady.
        if (accioCn) {
            val tokenManager = VoiceTokenManager
            val token = tokenManager.aliYunToken
            if (!token.isNullOrEmpty()) {
                startRecognition()
            } else {
                requesting = true
                tokenManager.requestAliYunToken({ onUrlReady() }, { onUrlFailed() })
            }
            return
        }
        val tokenManager = VoiceTokenManager
        if (TextUtils.isEmpty(tokenManager.currentToken)) {
            requesting = true
            tokenManager.requestVoiceToken({ onTokenReady() }, { onTokenFailed() })
            tokenManager.requestVoiceToken(null, null)
            return
        }
        startRecognition()
    }

    /**
     * Clears requesting before the checks, so a later tap is never blocked, and skips the start if
     * a session is already open.
     */
    private fun onTokenReady() {
        handler.post {
            requesting = false
            if (destroyed || active) return@post
            startRecognition()
        }
    }

    /**
     * A failed token fetch surfaces as TOKEN_EMPTY, which shows the connect-error toast.
     */
    private fun onTokenFailed() {
        handler.post {
            requesting = false
            if (destroyed) return@post
            showError(SpeechErrorType.TOKEN_EMPTY)
        }
    }

    private fun onUrlReady() {
        handler.post {
            requesting = false
            if (destroyed || active) return@post
            startRecognition()
        }
    }

    private fun onUrlFailed() {
        handler.post {
            requesting = false
            if (destroyed) return@post
            showError(SpeechErrorType.TOKEN_EMPTY)
        }
    }

    /**
     * Only starts recording; the panel appears later, when the recognizer reports onReady. Each
     * session gets a fresh trace id.
     */
    private fun startRecognition() {
        if (active || destroyed) return
        configureRecognizer(recognizer.setting)
        startTime = System.currentTimeMillis()
        recognizer.setTraceId(UUID.randomUUID().toString())
        recognizer.startRecord(activity)
    }

    /**
     * Commits the audio (exceptions swallowed), shows the translating text, then shrinks the send
     * button over 180 ms before swapping in the sending animation. If the panel was never
     * inflated, it stops after the text update.
     */
    private fun stopVoiceInput(isTimeOut: Boolean) {
        if (!active || stopRequested) return
        stopRequested = true
        cancelHideTimer()
        runCatching { recognizer.commitRecord() }
        setTextState(VoiceTextState.TRANSLATING)
        val send = sendButton ?: return
        send.animate().cancel()
        send.animate().scaleX(0f).scaleY(0f).setDuration(180L)
            .withEndAction { resetSendButton(send) }
            .start()
    }

    /**
     * The active check covers a panel dismissed during the 180 ms shrink. Scale is restored so the
     * next session starts at full size.
     */
    private fun resetSendButton(send: ImageView) {
        if (!active) return
        send.visibility = View.GONE
        send.scaleX = 1f
        send.scaleY = 1f
        sendingAnimation?.visibility = View.VISIBLE
        sendingAnimation?.playAnimation()
    }

    /**
     * destroyed is set first, so callbacks already queued elsewhere return early, and
     * removeCallbacksAndMessages drops pending posts, including the hide timer and the wave tail.
     */
    fun destroy() {
        destroyed = true
        requesting = false
        handler.removeCallbacksAndMessages(null)
        runCatching { recognizer.cancelRecord() }
        waveAnimation?.cancelAnimation()
        sendingAnimation?.cancelAnimation()
        composeBar.resetVoicePresentation()
        if (active) {
            active = false
            callback?.invoke(false)
        }
        callback = null
    }

    /**
     * Inflates once. A repeat count of 0 makes the wave play a single pass until
     * updateWaveAnimation switches it to infinite.
     */
    private fun ensureViewInflated() {
        if (panel != null) return
        panel = composeBar.inflateVoicePanel().also { view ->
            statusText = view.findViewById(R.id.tv_voice_status)
            sendingAnimation = view.findViewById(R.id.lottie_voice_sending)
            waveAnimation = view.findViewById(R.id.voice_wave_lottie)
            sendButton = view.findViewById(R.id.iv_voice_send)
            closeButton = view.findViewById(R.id.iv_voice_close)
            waveAnimation?.repeatMode = LottieDrawable.RESTART
            waveAnimation?.repeatCount = 0
            resetWaveAnimation()
            statusText?.visibility = View.GONE
            sendingAnimation?.visibility = View.GONE
            sendButton?.setOnClickListener { onSendClick() }
            closeButton?.setOnClickListener { onCloseClick() }
        }
    }

    private fun onSendClick() {
        stopVoiceInput(false)
    }

    /**
     * Cancels the recording and closes the panel. A BY_CANCEL error posted afterwards is filtered
     * in handleError because active is then false.
     */
    private fun onCloseClick() {
        runCatching { recognizer.cancelRecord() }
        dismissVoicePanel()
    }

    /**
     * Inflates before the checks and returns if inflation yields no view. It then resets the
     * per-session state: text hidden, send button visible at full alpha and scale, wave at frame
     * 0.
     */
    private fun showVoicePanel() {
        if (destroyed) return
        ensureViewInflated()
        if (panel == null || active) return
        active = true
        callback?.invoke(true)
        stopRequested = false
        textState = VoiceTextState.HIDDEN
        statusText?.visibility = View.GONE
        sendingAnimation?.visibility = View.GONE
        sendButton?.run {
            visibility = View.VISIBLE
            alpha = 1f
            scaleX = 1f
            scaleY = 1f
        }
        resetWaveAnimation()
        composeBar.enterVoicePresentation()
    }

    /**
     * Safe to call repeatedly; only the first call after a show reports false and exits the bar's
     * voice presentation.
     */
    private fun dismissVoicePanel() {
        if (!active) return
        active = false
        callback?.invoke(false)
        stopRequested = false
        cancelHideTimer()
        textState = VoiceTextState.HIDDEN
        statusText?.visibility = View.GONE
        sendingAnimation?.cancelAnimation()
        sendingAnimation?.visibility = View.GONE
        resetWaveAnimation()
        composeBar.exitVoicePresentation()
    }

    /**
     * Speaking levels cancel the timer and hide the hint. Any other status restarts the 1000 ms
     * timer, so repeated silent updates keep pushing the hint back until the status stays
     * non-speaking.
     */
    private fun handleVolumeStatus(volumeStatus: VolumeStatus) {
        updateWaveAnimation(volumeStatus)
        this.volumeStatus = volumeStatus
        when (volumeStatus) {
            VolumeStatus.LOW, VolumeStatus.MID, VolumeStatus.HIGH -> {
                cancelHideTimer()
                setTextState(VoiceTextState.HIDDEN)
            }
            else -> {
                cancelHideTimer()
                hideRunnable = Runnable { setRecordingState() }
                handler.postDelayed(hideRunnable!!, HIDE_DELAY_MS)
            }
        }
    }

    /**
     * BY_CANCEL shows no toast but is still tracked and still dismisses. Types not listed fall
     * back to the connect-error message.
     */
    private fun showError(errorType: SpeechErrorType) {
        val errorRes = when (errorType) {
            SpeechErrorType.NO_NETWORK -> R.string.audio_no_network
            SpeechErrorType.PERMISSION_DENIED -> R.string.audio_no_permission
            SpeechErrorType.AUDIO_RECORD_ERROR, SpeechErrorType.AUDIO_OCCUPIED -> R.string.audio_system_open_fail
            SpeechErrorType.AUDIO_SILENCE -> R.string.audio_volume_silence
            SpeechErrorType.TOKEN_EMPTY -> R.string.audio_connect_error
            SpeechErrorType.RESULT_EMPTY_ERROR -> R.string.audio_result_empty
            SpeechErrorType.RESULT_NET_ERROR -> R.string.audio_connect_error
            SpeechErrorType.BY_CANCEL -> null
            else -> R.string.audio_connect_error
        }
        if (errorRes != null) {
            AccioDPLToast.showText(activity, activity.getString(errorRes))
        }
        UtTrackManager.trackClick(
            ":::accio_input.voice_fail",
            MapUtils.of("reason" createPair errorType.name)
        )
        dismissVoicePanel()
    }

    /**
     * The new state is recorded even when the status view is missing, so later calls with the same
     * state are skipped.
     */
    private fun setTextState(newState: VoiceTextState) {
        if (textState == newState) return
        textState = newState
        val status = statusText ?: return
        when (newState) {
            VoiceTextState.RECORDING -> {
                status.setText(R.string.audio_no_voice_text)
                status.visibility = View.VISIBLE
            }
            VoiceTextState.TRANSLATING -> {
                status.setText(R.string.audio_translating_text)
                status.visibility = View.VISIBLE
            }
            VoiceTextState.HIDDEN -> {
                status.visibility = View.GONE
            }
        }
    }

    private fun setRecordingState() {
        setTextState(VoiceTextState.RECORDING)
    }

    private fun cancelHideTimer() {
        hideRunnable?.let { handler.removeCallbacks(it) }
        hideRunnable = null
    }

    /**
     * Acts only on transitions. Speaking to NONE schedules the tail 700 ms later; NONE to speaking
     * cancels any pending tail and loops frames 10 to 50 indefinitely; speaking to speaking
     * changes nothing.
     */
    private fun updateWaveAnimation(status: VolumeStatus) {
        val wave = waveAnimation ?: return
        if (status == VolumeStatus.NONE) {
            if (volumeStatus != VolumeStatus.NONE) {
                handler.postDelayed(waveStartRunnable, 700L)
            }
            return
        }
        if (volumeStatus != VolumeStatus.NONE) return
        handler.removeCallbacks(waveStartRunnable)
        wave.setMinAndMaxFrame(10, 50)
        wave.repeatCount = LottieDrawable.INFINITE
        if (!wave.isAnimating) {
            wave.playAnimation()
        }
    }

    /**
     * Frame range 51 to 60 with repeatCount 1 plays the tail twice and then stops.
     */
    private fun playWaveAnimation() {
        val wave = waveAnimation ?: return
        wave.setMinAndMaxFrame(51, 60)
        wave.repeatCount = 1
        if (!wave.isAnimating) {
            wave.playAnimation()
        }
    }

    /**
     * Pauses and pins the wave to frame 0, its idle look.
     */
    private fun resetWaveAnimation() {
        val wave = waveAnimation ?: return
        wave.pauseAnimation()
        wave.setMinAndMaxFrame(0, 0)
        wave.setFrame(0)
    }

    /**
     * Copies switch values into the settings. The accioCn branch forces debug and punctuation on;
     * otherwise debug is off and the token is taken from the switch. Either branch uses the
     * configured endpoint when set, else a fixed default.
     */
    private fun configureRecognizer(settings: SpeechRecordManager.Settings) {
        val speechSwitch = AccioSpeechSwitch.getInstance()
        settings.maxRecordSeconds = speechSwitch.audioTimeOut
        settings.enableOffline = speechSwitch.isWebSocketPreConnect
        settings.enableVad = speechSwitch.isAppendAudioWavHeader
        settings.enableInterimResult = speechSwitch.isNeedLanguageList
        settings.enableSpeechDetect = speechSwitch.isAudioDataBinaryFormat
        settings.enableAutoStop = speechSwitch.isOpenAudioSilence
        if (accioCn) {
            settings.enableDebug = true
            settings.enablePunctuation = true
            settings.endpointUrl = SpeechGatewayConfig.endpointSetting ?: "https://nls-gateway.aliyuncs.com/stream/v1/FlashRecognizer"
        } else {
            settings.enableDebug = false
            settings.enablePunctuation = speechSwitch.isDownGradeAliYun
            settings.endpointUrl = SpeechGatewayConfig.endpointSetting ?: "https://nls-gateway-singapore.aliyuncs.com/stream/v1/FlashRecognizer"
            settings.token = speechSwitch.host
        }
    }

    /**
     * HIDDEN shows no text, RECORDING shows the no-voice hint, and TRANSLATING shows after a
     * commit.
     */
    private enum class VoiceTextState {
        HIDDEN,
        RECORDING,
        TRANSLATING
    }
}
