/*
 * Drives ConnectorAuthCoordinator.authorize from a plain host activity and follows the binding
 * page it starts. openBindingPage checks that the started intent targets
 * ConnectorBindingWebActivity and builds that activity from it. waitFor then runs the main looper
 * until the WebView has loaded a page or the activity is finishing. Through WorkApis the stub
 * gateway exposes the pending authorization, approves it and sets which host counts as the agent
 * gateway. The first test reads the bound account through ConnectorAccountRepository; the second
 * expects a Failed result.
 */
package com.galnetra.work.sdk.auth

import com.galnetra.work.signOut
import com.galnetra.work.signIn
import com.galnetra.work.startGateway
import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import com.galnetra.android.app.R
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.gateway.GatewayServer
import stubs.gateway.WorkApis
import unnamed.ConnectorAccountRepository
import unnamed.WsUrlBuilder

/**
 * J066: the coordinator opens the 1688 binding page, which asks the gateway to start the
 * authorization and loads the provider's login page; a callback page off the agent gateway host
 * ends the flow as failed.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectorAuthorizationTest {
    private lateinit var gateway: GatewayServer
    private lateinit var work: WorkApis
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun setUp() {
        gateway = startGateway()
        work = WorkApis(gateway)
        signIn(gateway, "5001")
        // as in the start: the gateway host setting carries the port
        WsUrlBuilder.gatewayHostSetting = gateway.host
        // The stub's own host is named as the agent gateway host, so callback pages it serves
        // count as on that host.
        work.setAgentHost(gateway.host)
    }

    @After
    fun tearDown() {
        WsUrlBuilder.gatewayHostSetting = null
        signOut()
        gateway.stop()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Polls for up to 10 seconds. Each round runs 50 ms of main-looper time and sleeps 20 ms
        // of real time, so work off the main thread can progress.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private fun openBindingPage(onResult: (ConnectorAuthCoordinator.AuthorizationResult) -> Unit) =
        ConnectorAuthCoordinator.authorize(host, "ali1688", onResult = onResult).let {
            // authorize must have started the binding page from the host before this read; started
            // is null otherwise and the next line fails.
            val started = shadowOf(host).nextStartedActivity
            assertEquals(ConnectorBindingWebActivity::class.java.name, started.component!!.className)
            Robolectric.buildActivity(ConnectorBindingWebActivity::class.java, started).setup()
        }

    @Test
    fun bindingPageLoadsTheLoginPageTheGatewayStarted() {
        val page = openBindingPage {}.get()
        val web = page.findViewById<WebView>(R.id.connector_binding_web)
        waitFor { shadowOf(web).lastLoadedUrl != null }

        val login = Uri.parse(shadowOf(web).lastLoadedUrl)
        assertEquals("/mcp/1688/login", login.path)
        // The login URL's state parameter is the key under which the gateway filed the pending
        // authorization.
        val pending = work.pendingAuthorization(login.getQueryParameter("state"))!!
        assertEquals("5001", pending.getString("userId"))
        assertEquals("ali1688", pending.getString("provider"))

        // approve takes the state, an account id and a display name. The account list refreshed
        // afterwards must hold exactly one account, since single throws otherwise.
        assertTrue(work.approve(login.getQueryParameter("state"), "buyer-1688", "Hangzhou Mugs"))
        val bound = ConnectorAccountRepository(host).refreshAccounts().single()
        assertEquals("ali1688", bound.provider)
        assertEquals("Hangzhou Mugs", bound.displayName)
        assertTrue(bound.usable)
    }

    @Test
    fun callbackOffTheAgentGatewayFailsTheAuthorization() {
        // Moving the agent host elsewhere makes the stub's callback page count as off the agent
        // gateway.
        work.setAgentHost("elsewhere.invalid")
        var result: ConnectorAuthCoordinator.AuthorizationResult? = null
        val page = openBindingPage { result = it }

        waitFor { page.get().isFinishing }
        page.destroy()
        // The result is awaited only once the finished page has been destroyed.
        waitFor { result != null }
        assertTrue(result is ConnectorAuthCoordinator.AuthorizationResult.Failed)
    }
}
