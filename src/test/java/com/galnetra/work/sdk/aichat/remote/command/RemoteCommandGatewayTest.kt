/*
 * Calls RemoteCommandService and RcPairingService for the PC link against a local gateway, with a
 * WsGateway stub holding paired devices and a session opened for account 3001. pairPc registers a
 * PC for the given account with the listed agents and returns its device id. The tests check that
 * agent.list returns the agents of this account's PC, that a PC of account 9999 is refused as
 * unpaired, and that a PC gone offline gets no token.
 */
package com.galnetra.work.sdk.aichat.remote.command

import com.galnetra.work.openSession
import com.galnetra.work.startGateway
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.gateway.GatewayServer
import stubs.gateway.WsGateway

/** Remote commands go through the gateway's rc.command API to the paired device and back. */
@RunWith(RobolectricTestRunner::class)
class RemoteCommandGatewayTest {
    private lateinit var gateway: GatewayServer
    private lateinit var agents: WsGateway

    @Before
    fun setUp() {
        gateway = startGateway()
        agents = WsGateway(gateway)
        openSession(gateway, "3001")
    }

    @After
    fun tearDown() {
        gateway.stop()
    }

    @Test
    fun agentListComesBackFromThePairedPc() = runBlocking {
        val pc = agents.pairPc("3001", "general", "sourcing")

        // The device id is sent as a string. getOrThrow fails the test if the command came back as
        // an error.
        val response = RemoteCommandService(RcLinkType.PC).sendCommand(pc.toString(), "agent.list").getOrThrow()

        // result is an untyped list of maps, so each agent's id is read by key. The order matches
        // the order given to pairPc.
        assertEquals(listOf("general", "sourcing"), (response.data!!.result as List<*>).map { (it as Map<*, *>)["id"] })
    }

    @Test
    fun deviceOfAnotherAccountIsRefusedAsUnpaired() = runBlocking {
        val foreign = agents.pairPc("9999", "general")

        // The failure comes back inside the Result, not thrown, so its exception is cast to read
        // the error code.
        val error = RemoteCommandService(RcLinkType.PC).sendCommand(foreign.toString(), "agent.list")
            .exceptionOrNull() as RemoteCommandException

        assertEquals(RemoteErrorCode.DEVICE_UNPAIRED.code, error.errorCode)
    }

    @Test
    fun pairingListsOwnPcsAndRefusesTokensForAnOfflinePc() = runBlocking {
        val pc = agents.pairPc("3001", "general")
        agents.pairPc("9999", "general")
        val pairing = RcPairingService(RcLinkType.PC)

        // Only 3001's PC is listed; the PC paired for 9999 is left out.
        assertEquals(listOf(pc), pairing.queryPcDeviceList().getOrThrow().map { it.deviceId })
        val token = pairing.getConnectionToken(pc).getOrThrow().connectionToken
        // The token must be the one the stub issued for that PC.
        assertEquals(agents.connectionTokenOf(pc), token)

        agents.setOnline(pc, false)
        val refused = pairing.getConnectionToken(pc).exceptionOrNull() as RemoteCommandException
        assertEquals(RemoteErrorCode.CONNECTION_REFUSED.code, refused.errorCode)
        // The refusal carries a 30 s retry delay that the caller can read.
        assertEquals(30L, refused.retryAfterSeconds)
    }
}
