/*
 * Runs SpeechWebSocketClient with a listener that serves fixed audio lists and with the flash
 * server's URL as its endpoint, then calls commit. Audio returns its lists for pending and
 * remaining audio, returns null for live audio and keeps the last error. client builds the
 * settings, attaches the listener and connects before the test commits, and await polls the main
 * looper until a condition holds. One test commits all-zero audio; the other commits loud audio
 * and checks its request body.
 */
package com.galnetra.speechrecognizer.net.webscoket

import android.alibaba.member.MemberTestSession
import android.os.Looper
import com.galnetra.speechrecognizer.SpeechErrorType
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.gateway.FlashRecognizerServer
import stubs.gateway.SpeechTokenApis
import unnamed.SpeechRecordManager
import unnamed.VoiceTokenManager

/**
 * Committing a dictation when the socket is switched off (forced flash recognition): silence is
 * refused before anything is sent; speech goes out over HTTP, buffered audio before the rest.
 */
@RunWith(RobolectricTestRunner::class)
class SpeechWebSocketClientTest {
    private lateinit var session: MemberTestSession
    private lateinit var flash: FlashRecognizerServer

    @Before
    fun setUp() {
        session = MemberTestSession()
        flash = FlashRecognizerServer(SpeechTokenApis.registerAll(session.gateway)).start()
        session.signIn()
    }

    @After
    fun tearDown() {
        flash.stop()
        session.close()
    }

    private class Audio(val pending: List<ByteArray>, val remain: List<ByteArray>) : SpeechWebSocketClient.Listener {
        var error: SpeechErrorType? = null
        override fun onGetMessage(text: String?) {}
        override fun onRecognizerError(errorType: SpeechErrorType) { error = errorType }
        override fun getPendingData(): List<ByteArray> = pending
        override fun getAudioData(): ByteArray? = null
        /**
         * Returns the same list whatever needRemove is, so each read sees the same audio.
         */
        override fun getRemainAudioData(needRemove: Boolean): List<ByteArray> = remain
    }

    private fun client(audio: Audio) = SpeechWebSocketClient(SpeechRecordManager.Settings().apply {
        enableDebug = true
        enableInterimResult = false
        endpointUrl = flash.url()
    }).also { it.listener = audio; it.connect() }

    private fun await(done: () -> Boolean) {
        // At most 300 rounds of 20 ms, about six seconds; running out just returns and leaves the
        // failure to the caller's assertions.
        for (i in 0 until 300) {
            if (done()) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun silenceIsRefusedWithoutARequest() {
        val audio = Audio(listOf(ByteArray(3200)), listOf(ByteArray(3200)))
        client(audio).commit()

        assertEquals(SpeechErrorType.AUDIO_SILENCE, audio.error)
        // Gives a request sent from another thread time to reach the server before checking that
        // none did.
        Thread.sleep(200)
        assertTrue(flash.received().isEmpty())
    }

    @Test
    fun speechGoesOutOverHttpPendingFirst() {
        // The first request carries a token the server refuses, and the run ends in OTHER_ERROR;
        // only the first request's body is checked.
        VoiceTokenManager.aliYunToken = "stale"
        VoiceTokenManager.appKey = SpeechTokenApis.APP_KEY
        // 16-bit samples of 0x4000: about half of full scale
        val loud = ByteArray(3200) { if (it % 2 == 1) 0x40 else 0 }
        val pending = loud.copyOfRange(0, 1600)
        // the rest differs in its first byte, so the order in the request shows
        val remain = loud.copyOfRange(1600, 3200).also { it[0] = 1 }
        val audio = Audio(listOf(pending), listOf(remain))
        client(audio).commit()
        await { audio.error != null }

        assertEquals(SpeechErrorType.OTHER_ERROR, audio.error)
        val body = flash.received()[0].body
        // After the 44-byte WAV header the body is pending followed by remain, which the first
        // byte of remain, set to 1, makes visible.
        assertArrayEquals(pending + remain, body.copyOfRange(44, body.size))
    }
}
