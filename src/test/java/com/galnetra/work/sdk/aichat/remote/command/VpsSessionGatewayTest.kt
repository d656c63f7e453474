package com.galnetra.work.sdk.aichat.remote.command

import android.alibaba.member.MemberTestSession
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.signIn
import com.galnetra.work.signOut
import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.gateway.WsGateway
import unnamed.AppSpaceManager
import unnamed.MainProcessInitializer
import unnamed.RemoteContext

/** Preparing the cloud sandbox the agent can run in needs a signed-in account; without one nothing reaches the gateway. */
@RunWith(RobolectricTestRunner::class)
class VpsSessionGatewayTest {
    private lateinit var session: MemberTestSession
    private var contexts = 0

    @Before
    fun setUp() {
        session = MemberTestSession()
        WsGateway(session.gateway)
    }

    @After
    fun tearDown() {
        session.close()
    }

    /** Runs [block] off the main thread while the main looper keeps turning (the service hops to Main). */
    private fun <T> onIo(block: suspend () -> T): T {
        val work = GlobalScope.async(Dispatchers.IO) { block() }
        while (!work.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return runBlocking { work.await() }
    }

    private fun context(): RemoteContext {
        contexts++
        return RemoteContext("cycle-1", "prepare-1", "test", RemoteEventReporter.captureEnvSnapshot(), "connect")
    }

    @Test
    fun signedOutPrepareStopsAsAuthRequiredWithoutAContext() {
        // Signed in, the account's space is loaded; the sign-out must drop it, or the prepare waits
        // for that account until its 90 s budget ends.
        signIn(session.gateway, "vps-signout")
        MainProcessInitializer.init(RuntimeEnvironment.getApplication())
        runBlocking { AccioWorkRuntime.instance.bootstrapAppSpace("vps-signout", false, null) }
        assertEquals("vps-signout", AppSpaceManager.state.value.accountId)
        signOut()
        shadowOf(Looper.getMainLooper()).idle()

        val error = onIo { VpsSessionService().prepareSession(::context) }.exceptionOrNull() as RemoteCommandException

        assertEquals(RemoteErrorCode.AUTH_REQUIRED.code, error.errorCode)
        assertEquals(0, contexts)
    }
}
