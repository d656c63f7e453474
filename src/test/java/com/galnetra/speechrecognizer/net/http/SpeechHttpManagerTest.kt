/*
 * Drives SpeechHttpManager against a flash-recognition server built on the gateway's speech token
 * APIs. setUp opens a member test session, registers those APIs on its gateway, starts the server
 * and signs in; tearDown stops the server before closing the session. The test seeds
 * VoiceTokenManager with a token the server refuses and hands over a PCM buffer in two halves as
 * pending data. It polls until the listener gets an error, then inspects every request the server
 * received.
 */
package com.galnetra.speechrecognizer.net.http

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
 * Flash recognition over HTTP: the recording goes out as 16 kHz WAV with the held NLS token; a
 * refused token is fetched again once and the audio re-sent; a service error reaches the listener.
 */
@RunWith(RobolectricTestRunner::class)
class SpeechHttpManagerTest {
    private lateinit var session: MemberTestSession
    private lateinit var tokens: SpeechTokenApis
    private lateinit var flash: FlashRecognizerServer

    @Before
    fun setUp() {
        session = MemberTestSession()
        tokens = SpeechTokenApis.registerAll(session.gateway)
        flash = FlashRecognizerServer(tokens).start()
        session.signIn()
    }

    @After
    fun tearDown() {
        flash.stop()
        session.close()
    }

    @Test
    fun refusedTokenIsRenewedOnceThenTheServiceErrorIsReported() {
        VoiceTokenManager.aliYunToken = "stale"
        VoiceTokenManager.appKey = SpeechTokenApis.APP_KEY
        val settings = SpeechRecordManager.Settings().apply {
            enableDebug = true
            endpointUrl = flash.url()
        }
        // 3200 bytes of a repeating 0 to 6 pattern, split into two 1600-byte chunks, so the body
        // check below shows that both arrive whole and in order.
        val pcm = ByteArray(3200) { (it % 7).toByte() }
        var error: SpeechErrorType? = null
        var delivered: String? = null
        SpeechHttpManager(settings).recognizeVoice(listOf("en"), false, object : SpeechHttpManager.Listener {
            override fun getPendingData(): List<ByteArray?> = listOf(pcm.copyOfRange(0, 1600), pcm.copyOfRange(1600, 3200))
            override fun onGetMessage(text: String?) { delivered = text }
            override fun onRecognizerError(errorType: SpeechErrorType) { error = errorType }
        })
        // Up to 300 rounds of 20 ms, about six seconds, for the error to reach the listener.
        repeat(300) {
            if (error != null) return@repeat
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        assertEquals(SpeechErrorType.OTHER_ERROR, error)
        assertEquals(null, delivered)
        val sent = flash.received()
        assertEquals(2, sent.size)
        assertEquals("stale", sent[0].query["token"])
        assertTrue(tokens.isNlsToken(sent[1].query["token"]))
        // Fetching the new token also stored the region the token API returned.
        assertEquals(SpeechTokenApis.REGION, VoiceTokenManager.region)
        assertEquals("wav", sent[1].query["format"])
        assertEquals("16000", sent[1].query["sample_rate"])
        val body = sent[1].body
        // A WAV body opens with RIFF and a 44-byte header, and the PCM must follow it unchanged.
        assertEquals("RIFF", String(body, 0, 4, Charsets.US_ASCII))
        assertArrayEquals(pcm, body.copyOfRange(44, body.size))
    }
}
