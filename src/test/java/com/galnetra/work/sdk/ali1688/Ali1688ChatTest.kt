/*
 * Checks each refusal of Ali1688Chat.open against a stub gateway under Robolectric. setUp starts
 * the gateway and signs in a buyer. The tests then use WorkApis to add a seller and grant the
 * buyer's authorization step by step, and expect each open call to return the Result for the
 * condition still missing. tearDown signs out before stopping the gateway.
 */
package com.galnetra.work.sdk.ali1688

import com.galnetra.work.signOut
import com.galnetra.work.signIn
import com.galnetra.work.startGateway
import android.app.Activity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.gateway.GatewayServer
import stubs.gateway.WorkApis

/** J065's rules (its path from a sourcing card is SourcingAnswerTest): no 1688 chat opens without the buyer's 1688 authorization, for a seller the gateway does not know, or signed out. */
@RunWith(RobolectricTestRunner::class)
class Ali1688ChatTest {
    private lateinit var gateway: GatewayServer
    private lateinit var work: WorkApis
    /**
     * The host activity that open receives; its shadow records any activity the chat would start.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun setUp() {
        gateway = startGateway()
        work = WorkApis(gateway)
        signIn(gateway, "4001")
    }

    @After
    fun tearDown() {
        signOut()
        gateway.stop()
    }

    /**
     * open is a suspend function, and runBlocking waits for its Result; the trailing lambda always
     * returns true.
     */
    private fun open(havanaId: Long) = runBlocking { Ali1688Chat.open(activity, havanaId, "55501") { true } }

    @Test
    fun unauthorizedBuyerOrUnknownSellerOpensNoChat() {
        work.addSeller(88001, "seller-hz")
        // The seller is known but no authorization has been granted yet, so the result is
        // AUTHORIZATION_REQUIRED.
        assertEquals(Ali1688Chat.Result.AUTHORIZATION_REQUIRED, open(88001))

        work.authorize1688("4001")
        // With the buyer authorized, a havana id the gateway holds no seller for gives
        // SELLER_NOT_FOUND.
        assertEquals(Ali1688Chat.Result.SELLER_NOT_FOUND, open(88002))
        // Neither refusal started an activity on the host.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun signedOutBuyerIsAskedToLogIn() {
        // Signed out, open returns LOGIN_REQUIRED even though no seller was added in this test.
        signOut()
        assertEquals(Ali1688Chat.Result.LOGIN_REQUIRED, open(88001))
    }
}
