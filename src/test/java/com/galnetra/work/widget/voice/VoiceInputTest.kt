/*
 * Drives the Work home's compose bar through two recordings fed to Robolectric's shadow
 * microphone: a one-second tone, which must end in the voice-unavailable toast after exactly one
 * WAV upload carrying the app key, and a phrase synthesized by flite and resampled by sox, whose
 * recognized text must fill the bar. speak installs the audio source, and say clicks the button
 * found by mic, waits until the audio plus a second of silence has been read, then presses send.
 * toastShown scans the activity's window views for the toast text. The gateway is started once for
 * the class, and toasts are tracked before each test.
 */
package com.galnetra.work.widget.voice

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.intl.android.i18n.language.LanguageEnum
import com.galnetra.android.app.R
import com.galnetra.android.input.config.AccioSpeechSwitch
import com.galnetra.work.aichat.SandboxChat
import com.galnetra.work.home.WorkHomeStart
import com.galnetra.work.widget.ComposeBar
import com.taobao.orange.OrangeConfig
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.gateway.SpeechTokenApis

/**
 * J070: the Work home's compose bar takes voice input (shown by the remote config's speech switch); its send
 * posts the recording to the flash recognizer (the loopback stand-in, which hears the words with pocketsphinx):
 * a tone holds no words, so the app tells the user the voice service is unavailable; spoken words (made with
 * flite) fill the bar.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceInputTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startGateway() {
            WorkHomeStart.freshProcess()
            SandboxChat.start()
        }

        @AfterClass @JvmStatic
        fun stopGateway() {
            // Clears the shared audio source so no later class reads this class's microphone.
            ShadowAudioRecord.clearSource()
            SandboxChat.stop()
            LanguageEnum.getInstance().setFilter(null)
        }
    }

    @Before
    fun trackToasts() = SandboxChat.trackToasts()

    /** The microphone: [pcm] (16 kHz mono 16-bit) then silence, delivered in real time as a device's recorder does. */
    private fun speak(pcm: ByteArray, spoken: AtomicInteger) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        // Fills each requested chunk from pcm at the running offset and pads with zeros once pcm
        // is used up, so after the recording the mic delivers silence for as long as it is read.
        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            for (i in 0 until size) data[offset + i] = pcm.getOrElse(spoken.get() + i) { 0 }
            // Sleeps for as long as the chunk would take to record: 16 kHz mono 16-bit is 32 bytes
            // per millisecond, so a 3200-byte read sleeps 100 ms.
            Thread.sleep(size / 32L)
            // The counter moves only after the copy, and say reads it to learn how much audio has
            // reached the recorder.
            spoken.addAndGet(size)
            return size
        }
    })

    /** Says [pcm] into the compose bar's mic and sends it. */
    private fun say(compose: ComposeBar, pcm: ByteArray) {
        val spoken = AtomicInteger()
        speak(pcm, spoken)
        mic(compose)!!.performClick()
        SandboxChat.waitFor("the audio and a second of silence in the voice panel") {
            // pcm.size + 32000 is the recording plus one second of silence (32000 bytes at 32
            // bytes/ms), so send is pressed only once trailing silence has been read as well.
            compose.findViewById<View>(R.id.iv_voice_send)?.isShown == true && spoken.get() >= pcm.size + 32000
        }
        compose.findViewById<View>(R.id.iv_voice_send).performClick()
    }

    private fun mic(view: View): ImageView? {
        // Matches the mic by the drawable resource it was created from, not by view id; the
        // recursion searches children depth-first and returns the first match.
        if (view is ImageView && view.drawable?.let { shadowOf(it).createdFromResId } == android.R.drawable.ic_btn_speak_now) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) mic(view.getChildAt(i))?.let { return it }
        return null
    }

    /**
     * A toast counts as shown when some view in the activity's window has a message TextView with
     * exactly this text.
     */
    private fun toastShown(activity: android.app.Activity, text: String): Boolean =
        Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager)
            .views.any { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == text }

    @Test
    fun spokenInputIsRecognized() {
        OrangeConfig.getInstance().setConfigs(AccioSpeechSwitch.CONFIG_GROUP, mapOf("showSpeech" to "true"))
        val home = WorkHomeStart.home(WorkHomeStart.launchOnSandbox("7701"))
        // Granted before the first mic click, so the recording can start without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val compose = home.requireView().findViewById<ComposeBar>(R.id.accio_work_compose_bar)!!

        // One second of a 440 Hz sine at amplitude 12000: byte i belongs to sample i/2, and i%2
        // picks the low byte (shift 0) then the high byte (shift 8), which gives little-endian
        // 16-bit PCM; bytes 0 and 1 both hold sample 0, which is 0.
        val tone = ByteArray(32000) { i -> (12000 * sin(2 * Math.PI * 440 * (i / 2) / 16000)).toInt().shr(8 * (i % 2)).toByte() }
        say(compose, tone)
        val unavailable = home.getString(R.string.audio_connect_error)
        SandboxChat.waitFor("the recognizer's answer") { toastShown(home.requireActivity(), unavailable) }
        // single() also fails the test unless the tone produced exactly one request.
        val sent = SandboxChat.recognizer.received().single()
        assertEquals(SpeechTokenApis.APP_KEY, sent.query["appkey"])
        // The first four bytes of the body are the RIFF tag, so the audio is posted as a WAV file,
        // not as bare samples.
        assertEquals("RIFF", String(sent.body, 0, 4, Charsets.US_ASCII))
        assertFalse(compose.findViewById<View>(R.id.iv_voice_send).isShown)

        val dir = java.nio.file.Files.createTempDirectory("voice").toFile()
        // flite writes the phrase to a WAV file, and sox converts it to 16 kHz mono 16-bit, the
        // format that speak's timing assumes.
        ProcessBuilder("flite", "-voice", "slt", "-t", "compare their prices", "-o", "a.wav").directory(dir).start().waitFor()
        ProcessBuilder("sox", "a.wav", "-r", "16000", "-c", "1", "-b", "16", "b.wav").directory(dir).start().waitFor()
        val words = File(dir, "b.wav").readBytes()
        // Skips the 44-byte header of a plain WAV file so only samples are played into the mic.
        say(compose, words.copyOfRange(44, words.size))
        SandboxChat.waitFor("the recognized words in the compose bar") { compose.text == "compare their prices" }
    }
}
