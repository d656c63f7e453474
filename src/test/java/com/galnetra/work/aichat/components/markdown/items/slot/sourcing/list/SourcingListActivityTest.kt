/*
 * Tests the sourcing list page that a sourcing slot's card opens. Each test parses an answer's
 * slot from a JSON ext with showAnswer on a plain host activity, clicks the card's view more or
 * find similar, builds SourcingListActivity from the intent that click started, and reads its rows
 * after laying it out at a fixed width. setUp gives every test a fresh local gateway server and a
 * websocket gateway on top of it, and tearDown closes the session, clears conversation state,
 * signs out and stops both. Tests that need the agent's searches first seed the websocket
 * gateway's catalog and then call onTheSandbox.
 */
package com.galnetra.work.aichat.components.markdown.items.slot.sourcing.list

import android.alibaba.support.analytics.UTPageTrackInfo
import android.app.Activity
import android.content.Intent
import android.nirvana.core.bus.route.RouteConfig
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.fastjson.JSON
import com.alibaba.intl.android.mtop.MtopClient
import com.alibaba.intl.android.mtop.MtopRuntime
import com.galnetra.android.app.R
import com.galnetra.android.routes.AccioMainRouteProvider
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.BaseMultiChannelSourcingPreviewView
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.product.ProductCardView
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.supplier.SupplierCardView
import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.aichat.model.ItemContext
import com.galnetra.work.signIn
import com.galnetra.work.signOut
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.VpsPrepareSession
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import java.time.Duration
import mtopsdk.mtop.intf.MtopSetting
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.gateway.GatewayServer
import stubs.gateway.WsGateway
import unnamed.ConversationStateStore
import unnamed.MainProcessInitializer
import unnamed.VpsSessionApiImpl
import unnamed.WsUrlBuilder
import unnamed.ChatItemAdapter
import unnamed.MarkdownItemParser
import unnamed.SourcingResponseParser
import unnamed.createChatViewHolderManager

/**
 * J064's rules (its path from the chat is SourcingAnswerTest): a sourcing slot's card opens the
 * sourcing list page on "view more" for the card's channel (suppliers one a row, channel tabs, the
 * payload retired with the page, nothing while the answer streams). On the member's cloud sandbox,
 * "find similar" and the list's further pages are the agent's searches (the agent gateway's
 * sourcing catalog).
 */
@RunWith(RobolectricTestRunner::class)
class SourcingListActivityTest {
    /**
     * Started on port 0 so the system picks a free port, and its host is read back from it rather
     * than fixed.
     */
    private lateinit var gateway: GatewayServer
    /**
     * Built on the gateway server; tests seed its sourcing() catalog before connecting, so the
     * searches find those products.
     */
    private lateinit var agents: WsGateway

    @Before
    fun setUp() {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication())
        gateway = GatewayServer.withAllApis().start(0)
        // All three domains point at the local gateway's host, with null as the first argument.
        MtopSetting.setMtopDomain(null, gateway.host, gateway.host, gateway.host)
        // The work APIs name their own online hosts; the pre environment falls back to the host setting.
        MtopClient.init(RuntimeEnvironment.getApplication(), MtopRuntime().apply {
            // Both preDomain and onlineDomain are the gateway host as well, so whichever one the
            // runtime picks reaches the same local server.
            envMode = MtopRuntime.ENV_PRE
            preDomain = gateway.host
            onlineDomain = gateway.host
        })
        agents = WsGateway(gateway).start(0)
        // The websocket gateway's host is given to WsUrlBuilder so that the connection opened in
        // onTheSandbox reaches it and not an outside host.
        WsUrlBuilder.gatewayHostSetting = agents.host
        AccioMainRouteProvider.registerRouteProvider(RouteConfig.getInstance())
        // Reset to -1 so that the first click in this test is not taken as a repeat of a click
        // from an earlier test.
        unnamed.lastClickTime = -1L // view more's double-tap guard is process-wide
    }

    @After
    fun tearDown() {
        // Only tests that went through onTheSandbox are expected to have the runtime set up, so
        // the session is closed only when the runtime reports itself initialized.
        if (AccioWorkRuntime.initialized) AccioWorkRuntime.vpsManager.closeSession()
        ConversationStateStore.clear()
        signOut()
        // Stopped before the gateway server it was built on, the reverse of the order they were
        // started in.
        agents.stop()
        gateway.stop()
    }

    /** The member signed in and the chat's conversation "c1" on the member's connected cloud sandbox. */
    private fun onTheSandbox(userId: String) {
        signIn(gateway, userId)
        MainProcessInitializer.init(RuntimeEnvironment.getApplication())
        // Fixed device values; the session comes back inside the response's "data" object, which
        // is parsed into VpsPrepareSession.
        val response = VpsSessionApiImpl().prepareSessionWithAccioGlobalDomain(
            "utdid-1", "Pixel", "android", "app", "ACCIO_MOBILE", "GLOBAL", "cycle-1",
        )
        val session = JSON.parseObject(response.dataJsonObject.getJSONObject("data").toString(), VpsPrepareSession::class.java)
        AccioWorkRuntime.vpsManager.connectVpsWebSocket(session, "test")
        // Connecting is asynchronous, so the test polls until the state is Connected before it
        // shows any answer.
        waitFor("sandbox link") { AccioWorkRuntime.vpsManager.getConnectionState().value is WsConnectionState.Connected }
        // "c1" is the conversation id that showAnswer puts into each item's ItemContext, so the
        // cards' searches in that conversation use the sandbox link.
        ConversationStateStore.setLinkType("c1", RcLinkType.VPS)
    }

    /**
     * Polls for up to 20 s. Each pass advances the main looper by 50 ms of virtual time and sleeps
     * 20 ms of real time so that server and socket threads can progress, and it fails with "timed
     * out: what" once the deadline has passed. A condition that is already true returns at once.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /**
     * One product's JSON, used to seed the agent catalog.
     */
    private fun product(id: String, name: String) = JSON.parseObject(
        """{"productId":"$id","productName":"$name","picUrl":["https://img.example/$id.png"],"price":"2.50","moq":"10"}""",
    )

    /**
     * Ids are prefix plus index, and the price is the index plus ".50"; products("a", 2) gives a1
     * at 1.50 and a2 at 2.50, joined by commas for a JSON array.
     */
    private fun products(prefix: String, count: Int) = (1..count).joinToString(",") {
        """{"productId":"$prefix$it","productName":"Yoga mat $prefix$it","picUrl":["https://img.example/$prefix$it.png"],"price":"$it.50","moq":"10"}"""
    }

    /**
     * Two channels: alibaba with 8 products but a totalCount of 40, and 1688 with 2 and no count.
     * The getter builds a fresh string on every read.
     */
    private val productAnswer
        get() = """{"contentSlots":[{"id":"s1","data":{"query":"yoga mats","pagedSearch":{"scenario":"product"},
            "results":[{"channelId":"alibaba","totalCount":40,"products":[${products("a", 8)}]},
                       {"channelId":"1688","products":[${products("c", 2)}]}]}}]}"""

    /** The answer as the chat shows it: its markdown with the slot line, the slot parsed from the message's ext. */
    private fun showAnswer(host: Activity, ext: String, streaming: Boolean = false): RecyclerView {
        // The slots are keyed by their id, so the "s1" in the ext must match the ":::slot[s1]"
        // line below or the card has no data.
        val slots = SourcingResponseParser.collectContentSlots(JSON.parseObject(ext)).toMap()
        val items = MarkdownItemParser.parseMarkdown("Here is what I found:\n:::slot[s1]\n", contentSlots = slots)
        // The streaming flag goes into every ChatItem's context;
        // viewMoreWaitsForTheAnswerToFinishStreaming passes true here.
        items.filterIsInstance<ChatItem>().forEach { it.itemContext = ItemContext("r1", "c1", "m1", streaming) }
        val list = RecyclerView(host).apply { layoutManager = LinearLayoutManager(host) }
        host.setContentView(list)
        // Set after the list is the host's content view, so shadowOf(host) sees any activity a
        // card's click starts.
        list.adapter = ChatItemAdapter(UTPageTrackInfo("chat"), createChatViewHolderManager()).apply { setItems(items) }
        layOut(list)
        return list
    }

    private fun layOut(view: View) {
        shadowOf(Looper.getMainLooper()).idle()
        // Width is exactly 1080 and height at most 4000, and the view is then laid out at its own
        // measured height, so a list binds as many rows as fit in that height.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, 1080, view.measuredHeight)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Pre-order and depth first, including the view itself, so first() is the earliest match in
     * layout order.
     */
    private fun <T : View> findAll(view: View, type: Class<T>): List<T> {
        val found = mutableListOf<T>()
        if (type.isInstance(view)) found += type.cast(view)!!
        if (view is ViewGroup) for (i in 0 until view.childCount) found += findAll(view.getChildAt(i), type)
        return found
    }

    private fun clickViewMore(host: Activity, answer: RecyclerView): Intent? {
        // single() also asserts that the answer holds exactly one preview card.
        findAll(answer, BaseMultiChannelSourcingPreviewView::class.java).single().viewMore.performClick()
        // Null when the click started nothing, as it does while the answer is still streaming.
        return shadowOf(host).nextStartedActivity
    }

    private fun openList(intent: Intent): SourcingListActivity {
        // setup() drives the page through create, start and resume; the layout after it binds the
        // first rows.
        val page = Robolectric.buildActivity(SourcingListActivity::class.java, intent).setup().get()
        layOut(page.window.decorView)
        return page
    }

    @Test
    fun viewMoreOnASupplierCardListsTheSuppliers() {
        val suppliers = (1..5).joinToString(",") { """{"companyId":"co$it","companyName":"Mat Factory $it","dataSource":"Alibaba.com"}""" }
        val ext = """{"contentSlots":[{"id":"s1","data":{"query":"mat makers","pagedSearch":{"scenario":"supplier"},
            "results":[{"channelId":"alibaba","suppliers":[$suppliers]}]}}]}"""
        val chat = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val page = openList(clickViewMore(chat, showAnswer(chat, ext))!!)

        val rows = page.findViewById<RecyclerView>(R.id.rv_list)
        // Suppliers are one to a row: 5 rows plus the footer makes 6.
        assertEquals(6, rows.adapter!!.itemCount) // five suppliers and the footer
        assertEquals("Mat Factory 1", findAll(rows, SupplierCardView::class.java).first().findViewById<TextView>(R.id.supplier_name).text.toString())
        // a single channel shows no tabs
        assertEquals(View.GONE, page.findViewById<View>(R.id.tab_recycler).visibility)
    }

    @Test
    fun aSupplierWithNoReviewsShowsNoRatingRow() {
        val ext = """{"contentSlots":[{"id":"s1","data":{"query":"mat makers","pagedSearch":{"scenario":"supplier"},"results":[{"channelId":"alibaba",
            "suppliers":[{"companyId":"co1","companyName":"Mat Factory","dataSource":"Alibaba.com","reviewScore":"4.5","reviewCount":"0","staffCount":"120"}]}]}}]}"""
        val chat = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val card = findAll(openList(clickViewMore(chat, showAnswer(chat, ext))!!).findViewById(R.id.rv_list), SupplierCardView::class.java).single()
        // With a reviewCount of "0", the first metric slot holds the staff figure instead of the
        // rating.
        assertEquals("Staff", card.findViewById<TextView>(R.id.tv_metric1_title).text.toString())
    }

    @Test
    fun anotherTabListsThatChannelsProducts() {
        val chat = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val page = openList(clickViewMore(chat, showAnswer(chat, productAnswer))!!)
        val tabs = page.findViewById<RecyclerView>(R.id.tab_recycler)
        findAll(tabs, TextView::class.java).first { it.text.toString() == "1688.com" }.performClick()
        // Laid out again so that the rows of the chosen channel are bound before they are read.
        layOut(page.window.decorView)

        val rows = page.findViewById<RecyclerView>(R.id.rv_list)
        // 2 products at two a row is 1 row, and the footer makes 2.
        assertEquals(2, rows.adapter!!.itemCount) // one row of two, then the footer
        assertEquals("Yoga mat c1", findAll(rows, ProductCardView::class.java).first().findViewById<TextView>(R.id.tv_title).text.toString())
        // all of the channel's results are shown: the footer says there are no more
        assertEquals(page.getString(R.string.work_sourcing_no_more), findAll(rows, TextView::class.java).first { it.id == R.id.tv_status }.text.toString())
    }

    @Test
    fun aFinishedListPageRetiresItsPayload() {
        val chat = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val intent = clickViewMore(chat, showAnswer(chat, productAnswer))!!
        // The first page is finished and taken through pause, stop and destroy, which is where the
        // payload is retired.
        val first = Robolectric.buildActivity(SourcingListActivity::class.java, intent).setup()
        first.get().finish()
        first.pause().stop().destroy()

        // the same intent again finds nothing to list, and the page closes
        val again = openList(intent)
        // The same intent now finds no payload, so the page finishes itself.
        assertTrue(again.isFinishing)
    }

    @Test
    fun viewMoreWaitsForTheAnswerToFinishStreaming() {
        val chat = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        assertNull(clickViewMore(chat, showAnswer(chat, productAnswer, streaming = true)))
    }

    @Test
    fun findSimilarListsTheAgentsSimilarProductsByChannel() {
        // a1 is the card's own product, m2 the similar one, b9 an unrelated bottle, and m3 sits in
        // the 1688 channel.
        agents.sourcing().addProduct("alibaba", product("a1", "Yoga mat a1"))
        agents.sourcing().addProduct("alibaba", product("m2", "Cork yoga mat"))
        agents.sourcing().addProduct("alibaba", product("b9", "Steel water bottle"))
        agents.sourcing().addProduct("1688", product("m3", "Travel mat"))
        onTheSandbox("7701")
        val chat = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val answer = showAnswer(chat, productAnswer)
        // The first card is a1, the first alibaba product in productAnswer.
        findAll(answer, ProductCardView::class.java).first().findViewById<View>(R.id.btn_find_similar).performClick()
        val intent = shadowOf(chat).nextStartedActivity!!
        assertEquals(SourcingListActivity::class.java.name, intent.component!!.className)

        val page = Robolectric.buildActivity(SourcingListActivity::class.java, intent).setup().get()
        val rows = page.findViewById<RecyclerView>(R.id.rv_list)
        // The results arrive from the agent asynchronously, so the layout is repeated inside the
        // wait until cards are bound.
        waitFor("similar products") { layOut(page.window.decorView); findAll(rows, ProductCardView::class.java).isNotEmpty() }
        // the first channel's similar product (the product itself and the bottle left out), one row and the footer
        assertEquals(2, rows.adapter!!.itemCount)
        assertEquals("Cork yoga mat", findAll(rows, ProductCardView::class.java).first().findViewById<TextView>(R.id.tv_title).text.toString())
        // Both channels of the similar search get a tab.
        assertEquals(2, page.findViewById<RecyclerView>(R.id.tab_recycler).adapter!!.itemCount)
    }

    @Test
    fun scrollingToTheEndAsksTheAgentForTheChannelsNextPage() {
        (1..12).forEach { agents.sourcing().addProduct("alibaba", product("p$it", "Yoga mat p$it")) }
        onTheSandbox("7702")
        // The answer carries the first 4 of 12 products with a pageSize of 4, so the list has more
        // pages to ask for.
        val ext = """{"contentSlots":[{"id":"s1","data":{"query":"yoga mats","pagedSearch":{"scenario":"product","pageSize":4},
            "results":[{"channelId":"alibaba","totalCount":12,"pageSize":4,"products":[${products("p", 4)}]}]}}]}"""
        val chat = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val page = Robolectric.buildActivity(SourcingListActivity::class.java, clickViewMore(chat, showAnswer(chat, ext))!!).setup().get()
        val rows = page.findViewById<RecyclerView>(R.id.rv_list)
        // Squeezed to 60 px high so that the scroll below can reach the list's end.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 1080, 60)
        // 4 products at two a row is 2 rows, plus the footer makes 3.
        assertEquals(3, rows.adapter!!.itemCount) // four products two a row, then the footer

        rows.scrollBy(0, 2000)
        // The next 4 products add 2 rows: 4 rows plus the footer makes 5.
        waitFor("the second page") { rows.adapter!!.itemCount == 5 }
        rows.scrollToPosition(3)
        // Row 3 holds p7 and p8; it is laid out again at full height so its cards are bound before
        // their titles are read.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        rows.layout(0, 0, 1080, rows.measuredHeight)
        val titles = findAll(rows, ProductCardView::class.java).map { it.findViewById<TextView>(R.id.tv_title).text.toString() }
        // p8 exists only on the second page, so finding it shows that the agent's next page was
        // added.
        assertTrue(titles.toString(), titles.contains("Yoga mat p8"))
    }
}
