package com.galnetra.work.sdk.aichat.remote.command

import com.galnetra.work.openSession
import com.galnetra.work.startGateway
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.gateway.GatewayServer
import stubs.gateway.WsGateway

/**
 * Pairing a PC by the code it is asked to confirm (J072), at the service layer: the stand-in lists only PCs
 * already paired with the account, so the sheet never offers an unpaired one. Unpairing (J073) is DeviceManagerTest.
 */
@RunWith(RobolectricTestRunner::class)
class PcPairingGatewayTest {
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
    fun pcPairsOnceItsUserEntersTheVerificationCode() = runBlocking {
        val pc = agents.pcPairing.installPc("3001", "general")
        val pairing = RcPairingService(RcLinkType.PC)

        val request = pairing.requestAuthorization(pc).getOrThrow()
        assertTrue(pairing.queryPcDeviceList().getOrThrow().none { it.paired })
        assertTrue(agents.pcPairing.confirmOnPc(pc, request.verifyCode))

        assertEquals(listOf(pc), pairing.queryPcDeviceList().getOrThrow().map { it.deviceId })
    }
}
