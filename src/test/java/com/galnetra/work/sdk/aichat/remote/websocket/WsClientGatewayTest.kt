/*
 * Runs the real WsClient for the VPS link against a local gateway and a started WsGateway stub,
 * collecting every message it emits into a queue. connectAs opens a session for a user, calls the
 * prepare API, parses wsUrl and connectionToken from its data, and connects with a URL built from
 * them and the session id. The tests check a prompt's ack and numbered stream, a partial replay
 * with pullPending, and reconnecting after a dropped link until the app goes to background. setUp
 * forces the process lifecycle to STARTED, and tearDown puts it back to CREATED.
 */
package com.galnetra.work.sdk.aichat.remote.websocket

import com.galnetra.work.openSession
import com.galnetra.work.startGateway
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.alibaba.fastjson.JSON
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.VpsPrepareSession
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.gateway.GatewayServer
import stubs.gateway.WsGateway
import unnamed.VpsSessionApiImpl
import unnamed.WsUrlBuilder

/**
 * The work transport against the loopback agent gateway: the sandbox session comes from the
 * prepare API, WsClient connects to the URL it names, sends a prompt and receives the streamed,
 * sequenced answer; a lost frame range is pulled again.
 */
@RunWith(RobolectricTestRunner::class)
class WsClientGatewayTest {
    private lateinit var gateway: GatewayServer
    private lateinit var agents: WsGateway
    private lateinit var client: WsClient
    /**
     * A concurrent queue, because the collector adds from a Default dispatcher thread while the
     * test thread reads and clears it.
     */
    private val received = ConcurrentLinkedQueue<WsMessage>()
    /**
     * SupervisorJob keeps the scope alive if one child fails. tearDown cancels the whole scope.
     */
    private val collector = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Before
    fun setUp() {
        // The client reconnects on its own only while the app is in front (NetworkState.isUsable).
        processLifecycle().currentState = Lifecycle.State.STARTED
        gateway = startGateway()
        agents = WsGateway(gateway).start(0)
        client = WsClient(RcLinkType.VPS)
        // UNDISPATCHED runs the launch on this thread until collect first suspends, so collection
        // has started before setUp returns and before any connect.
        collector.launch(start = CoroutineStart.UNDISPATCHED) { client.messageFlow.collect { received.add(it) } }
    }

    @After
    fun tearDown() {
        client.destroy()
        collector.cancel()
        agents.stop()
        gateway.stop()
        // Put back to CREATED so the foreground state forced in setUp does not carry into other
        // tests.
        processLifecycle().currentState = Lifecycle.State.CREATED
    }

    /**
     * The cast to LifecycleRegistry is what lets the test set the process state by hand.
     */
    private fun processLifecycle() = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    private fun connectAs(userId: String): VpsPrepareSession {
        val sid = openSession(gateway, userId)
        val response = VpsSessionApiImpl().prepareSessionWithAccioGlobalDomain(
            "utdid-1", "Pixel", "android", "app", "ACCIO_MOBILE", "GLOBAL", "cycle-1",
        )
        assertTrue(response.isApiSuccess)
        // The session sits under data inside the response's data object, so it is parsed from that
        // nested object.
        val session = JSON.parseObject(
            response.dataJsonObject.getJSONObject("data").toString(), VpsPrepareSession::class.java,
        )
        // The URL combines the prepared wsUrl and token with the session id from openSession, and
        // the same id is also passed to connect.
        client.connect(WsUrlBuilder.buildWsUrl(session.wsUrl, session.connectionToken, sid), sid)
        // connectAs returns only once the state flow reports Connected, so tests can send right
        // away.
        waitFor { client.connectionState.value is WsConnectionState.Connected }
        return session
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            // Main-thread delays (reconnect backoff) run as the looper clock moves on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private fun events(): List<WsMessage.Event> = received.filterIsInstance<WsMessage.Event>()

    @Test
    fun promptIsAnsweredAsSequencedStream() {
        connectAs("2001")

        assertTrue(client.sendMessage(message = "find me ten ceramic mugs", requestId = "r1", clientId = "c1"))
        // Waiting for turn.end ensures the answer's events are in the queue before any of them are
        // checked.
        waitFor { events().any { it.payload.method == "turn.end" } }

        // Exactly one Ack is expected. Its uniqueId is the clientId c1, and its conversationId
        // must match the one in the last frame.
        val ack = received.filterIsInstance<WsMessage.Ack>().single().raw.getJSONObject("payload")
        assertEquals("c1", ack.getString("uniqueId"))
        val frames = events().map { JSON.parseObject(it.payload.rawJson) }
        // msgSeq is the requestId, a hash and a count that starts at 1 and has no gaps. For
        // example, 5 frames must read r1#1 through r1#5.
        assertEquals((1..frames.size).map { "r1#$it" }, frames.map { it.getString("msgSeq") })
        // Only the ends are checked: msgFinal is false on the first frame and true on the last.
        assertEquals(listOf(false, true), listOf(frames.first(), frames.last()).map { it.getBooleanValue("msgFinal") })
        val answer = events().filter { it.payload.method == "delta" }
            .joinToString("") { it.payload.payload!!.getString("contentDelta") }
        // The stub answers with the prompt itself, so the deltas joined in order equal the text
        // sent.
        assertEquals("find me ten ceramic mugs", answer)
        assertEquals(ack.getString("conversationId"), frames.last().getJSONObject("payload").getString("conversationId"))
    }

    @Test
    fun pullPendingReplaysFramesAfterTheGap() {
        connectAs("2002")
        client.sendMessage(message = "twenty-four characters!!", requestId = "r2")
        waitFor { events().any { it.payload.method == "turn.end" } }
        val total = events().size
        // Cleared so only the replay and its result are in the queue.
        received.clear()

        // afterSeq 2 with maxUnits 2 asks for at most two frames after r2#2, so the replay must be
        // r2#3 and r2#4.
        client.sendText(WsMessage.createPullPendingRequest("p1", "r2", afterSeq = 2, maxUnits = 2, maxBytes = 65536))
        waitFor { events().any { it.payload.method == "message.pullPending.result" } }

        val replayed = events().filter { it.payload.method != "message.pullPending.result" }
        assertEquals(listOf("r2#3", "r2#4"), replayed.map { JSON.parseObject(it.payload.rawJson).getString("msgSeq") })
        val result = events().last().payload.payload!!
        assertTrue(result.getBooleanValue("success"))
        // truncated must be true exactly when frames exist beyond the two returned. With more than
        // 4 events in total there is more than r2#1 to r2#4.
        assertEquals(total > 4, result.getBooleanValue("truncated"))

        received.clear()
        // A pull for a request id this client never sent comes back with success false.
        client.sendText(WsMessage.createPullPendingRequest("p2", "someone-else", 0, 10, 65536))
        waitFor { events().any { it.payload.method == "message.pullPending.result" } }
        assertFalse(events().last().payload.payload!!.getBooleanValue("success"))
    }

    @Test
    fun droppedLinkReconnectsAndGoingToBackgroundCancelsTheRetry() {
        connectAs("2003")

        // The stub closes the link from its side. The client goes to Reconnecting and then back to
        // Connected on its own, which the STARTED process state set in setUp allows.
        agents.dropConnections()
        waitFor { client.connectionState.value is WsConnectionState.Reconnecting }
        waitFor { client.connectionState.value is WsConnectionState.Connected }
        assertTrue(client.sendMessage(message = "still there?", requestId = "r3"))
        waitFor { events().any { it.payload.method == "turn.end" } }

        agents.dropConnections()
        waitFor { client.connectionState.value is WsConnectionState.Reconnecting }
        // Going to background during Reconnecting leads to Disconnected. Five more seconds of
        // looper time show that no delayed retry brings the state back, and the stub has no open
        // connection.
        client.onAppBackground()
        waitFor { client.connectionState.value is WsConnectionState.Disconnected }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(WsConnectionState.Disconnected, client.connectionState.value)
        assertEquals(0, agents.openConnections())
    }
}
