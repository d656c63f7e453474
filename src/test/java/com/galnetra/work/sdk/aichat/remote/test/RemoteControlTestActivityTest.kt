/*
 * Opens the remote-control test activity under Robolectric with a local gateway, the WsGateway
 * stub and account 6001 signed in, then clicks its buttons and reads its text views. The first two
 * tests use only the command path: the first agent command button logs agent.list, and auto-setup
 * fills the agent and conversation fields. The third also starts the stub's TLS socket, points
 * WsUrlBuilder at it, connects, runs setup and sends a chat line. The stub echoes that line back
 * into the reply box.
 */
package com.galnetra.work.sdk.aichat.remote.test

import com.galnetra.work.signOut
import com.galnetra.work.signIn
import com.galnetra.work.startGateway
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.alibaba.android.sourcingbase.SourcingBase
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.galnetra.work.aichat.SandboxChat
import stubs.gateway.GatewayServer
import stubs.gateway.PcLink
import stubs.gateway.WsGateway
import unnamed.WsUrlBuilder

/**
 * J079: the remote-control test screen runs a command button against the paired PC and logs the answer; its one-click
 * setup takes the PC's first agent and opens a conversation with it, and a prompt sent over the PC's link is answered
 * in the screen's reply box.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteControlTestActivityTest {
    private lateinit var gateway: GatewayServer
    private lateinit var agents: WsGateway

    @Before
    fun setUp() {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication())
        gateway = startGateway()
        agents = WsGateway(gateway)
        signIn(gateway, "6001")
    }

    @After
    fun tearDown() {
        // gatewayHostSetting is shared state. Setting it back to null keeps the third test's host
        // from reaching later tests.
        signOut()
        agents.stop()
        WsUrlBuilder.gatewayHostSetting = null
        gateway.stop()
    }

    /**
     * Fails with the label when ten seconds pass. Callers build the label before waiting, so it
     * shows the log as it was when the wait began.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < deadline)
            // Moving the looper clock 50 ms runs posted and delayed main-thread work. The 20 ms
            // sleep gives background threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    @Test
    fun agentListButtonLogsThePairedPcsAgents() {
        val pc = agents.pairPc("6001", "general", "sourcing")
        val screen = Robolectric.buildActivity(RemoteControlTestActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.et_device_id).setText(pc.toString())

        val agentButtons = screen.findViewById<ViewGroup>(R.id.fl_agent_commands)
        // Child 0 of the agent command group is the button this test expects to send agent.list.
        // Its answer is logged on a line starting with "<<< agent.list".
        agentButtons.getChildAt(0).performClick()

        val log = screen.findViewById<TextView>(R.id.tv_log)
        val deadline = System.currentTimeMillis() + 10_000
        // Waits for any agent.list answer line, then asserts it is OK with the log as the message,
        // so an error answer shows its text.
        while (!log.text.contains("<<< agent.list")) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertTrue(log.text.toString(), log.text.contains("<<< agent.list OK"))
        assertTrue(log.text.contains("sourcing"))
    }

    @Test
    fun oneClickSetupTakesTheFirstAgentAndOpensAConversation() {
        val pc = agents.pairPc("6001", "general", "sourcing")
        val screen = Robolectric.buildActivity(RemoteControlTestActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.et_device_id).setText(pc.toString())

        // The loop waits only for the conversation field. The agent field is checked afterwards
        // and must hold general, the first agent given to pairPc.
        screen.findViewById<View>(R.id.btn_auto_setup_chat).performClick()

        val conversation = screen.findViewById<EditText>(R.id.et_conversation_id)
        val deadline = System.currentTimeMillis() + 10_000
        while (conversation.text.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertEquals("general", screen.findViewById<EditText>(R.id.et_agent_id).text.toString())
        // The log text is the assertion message, so a missing or malformed conversation id shows
        // what the screen logged.
        assertTrue(screen.findViewById<TextView>(R.id.tv_log).text.toString(), conversation.text.startsWith("conv-"))
    }

    @Test
    fun promptSentAfterSetupIsAnswered() {
        // the PC's wss:// link (PcLink), trusted as a device's installed CA, on the gateway host setting
        System.setProperty("javax.net.ssl.trustStore", PcLink.trustStore())
        System.setProperty("javax.net.ssl.trustStorePassword", PcLink.PASSWORD)
        // These properties affect the whole JVM. They are set before the stub starts and before
        // the screen connects, so the TLS link is built with them.
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // agents.host is read after start, so it carries the address the stub actually listens on.
        agents.start(0)
        WsUrlBuilder.gatewayHostSetting = agents.host
        SandboxChat.onlineNetwork()
        val pc = agents.pairPc("6001", "general")
        val screen = Robolectric.buildActivity(RemoteControlTestActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.et_device_id).setText(pc.toString())
        val log = screen.findViewById<TextView>(R.id.tv_log)

        // The test connects first and waits for the status text the screen shows once connected
        // before it runs setup and sends the chat line.
        screen.findViewById<View>(R.id.btn_connect).performClick()
        waitUntil("connected: " + log.text) { screen.findViewById<TextView>(R.id.tv_connection_status).text == "已连接" }
        screen.findViewById<View>(R.id.btn_auto_setup_chat).performClick()
        waitUntil("conversation: " + log.text) { screen.findViewById<EditText>(R.id.et_conversation_id).text.isNotEmpty() }
        screen.findViewById<EditText>(R.id.et_chat_input).setText("Is the PC awake?")
        screen.findViewById<View>(R.id.btn_send_chat).performClick()

        val reply = screen.findViewById<TextView>(R.id.tv_chat_response)
        // Waits for the completion marker in the log rather than for the reply box, so the reply
        // is checked only after the whole answer has arrived.
        waitUntil("answer: " + log.text) { log.text.contains("=== 回复完成 ===") }
        assertEquals("Is the PC awake?", reply.text.toString())
    }
}
