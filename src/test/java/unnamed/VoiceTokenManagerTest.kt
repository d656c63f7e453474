/*
 * Checks how voice input gets its recognition token. Before each test, a new member session is
 * made and the speech-token gateway APIs are registered on it. Each test then calls
 * VoiceTokenManager.requestVoiceToken and polls until a callback has run. In the signed-in case,
 * the token the gateway issued for the account must equal the one the manager now holds. In the
 * signed-out case, only the failure callback may run and the held token must not change.
 */
package unnamed

import android.alibaba.member.MemberTestSession
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.gateway.SpeechTokenApis

/**
 * J070: voice input fetches its recognition token through the gateway for the signed-in account
 * and keeps it; without a session the request fails and the held token stays.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceTokenManagerTest {
    private lateinit var session: MemberTestSession
    private lateinit var apis: SpeechTokenApis

    @Before
    fun setUp() {
        session = MemberTestSession()
        apis = SpeechTokenApis.registerAll(session.gateway)
    }

    @After
    fun tearDown() {
        session.close()
    }

    /**
     * Checks up to 200 times, draining the main looper and sleeping 20 ms between checks, so
     * callbacks posted to the main thread get to run. If nothing has finished after about 4 s it
     * returns without error and leaves the assertions to fail.
     */
    private fun await(done: () -> Boolean) {
        repeat(200) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun signedInAccountGetsAndKeepsTheVoiceToken() {
        session.signIn()
        var succeeded = false
        VoiceTokenManager.requestVoiceToken(success = { succeeded = true })
        await { succeeded }

        assertTrue(succeeded)
        val issued = apis.voiceTokenOf(session.aliId)
        assertNotNull(issued)
        assertEquals(issued, VoiceTokenManager.currentToken)
    }

    @Test
    fun withoutSessionTheRequestFailsAndTheTokenStays() {
        val before = VoiceTokenManager.currentToken
        var failed = false
        var succeeded = false
        VoiceTokenManager.requestVoiceToken(success = { succeeded = true }, fail = { failed = true })
        await { failed || succeeded }

        assertTrue(failed)
        assertFalse(succeeded)
        assertEquals(before, VoiceTokenManager.currentToken)
    }
}
