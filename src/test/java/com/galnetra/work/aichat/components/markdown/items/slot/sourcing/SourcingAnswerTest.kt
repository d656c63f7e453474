package com.galnetra.work.aichat.components.markdown.items.slot.sourcing

import android.app.Activity
import android.nirvana.core.bus.route.RouteConfig
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.product.detail.ProductDetailActivity
import com.galnetra.android.routes.AccioMainRouteProvider
import com.galnetra.work.aichat.AIChatActivity
import com.galnetra.work.aichat.SandboxChat
import com.galnetra.work.aichat.dragDown
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.list.SourcingListActivity
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.product.MultiChannelProductPreviewView
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.product.ProductCardView
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.product.ProductImageView
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.product.matches.MatchesDialog
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.supplier.MultiChannelSupplierPreviewView
import com.galnetra.work.sdk.ali1688.Ali1688ChatWebActivity
import com.galnetra.work.sdk.auth.ConnectorBindingWebActivity
import com.galnetra.work.widget.ComposeBar
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.gateway.AgentSourcingRows
import stubs.gateway.WorkApis
import unnamed.ConnectorAccountRepository

/**
 * J064 and J065 from the chat: a prompt asking to find goods is answered by the sandbox's agent with its
 * finds as sourcing cards (the answer's content slots); the cards' own controls open the matches sheet,
 * the sourcing list and a product's detail, and a 1688 product's chat control the seller's 1688 chat.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SourcingAnswerTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startGateway() = SandboxChat.start()

        @AfterClass @JvmStatic
        fun stopGateway() = SandboxChat.stop()

        const val PROMPT = "find canvas tote bag suppliers for our fair"
    }

    @After
    fun signOut() = SandboxChat.signOut()

    /** The chat opened on [PROMPT], once the agent's answer with its product card is in the list. */
    private fun askForTotes(aliId: String): Pair<AIChatActivity, MultiChannelProductPreviewView> {
        AccioMainRouteProvider.registerRouteProvider(RouteConfig.getInstance())
        unnamed.lastClickTime = -1L // view more's double-tap guard is process-wide
        val chat = SandboxChat.openChatOnSandbox(aliId, PROMPT)
        val list = chat.findViewById<RecyclerView>(R.id.rv_messages)!!
        SandboxChat.waitFor("the sourcing card in " + SandboxChat.texts(list)) {
            layOut(chat.window.decorView)
            findAll(list, MultiChannelProductPreviewView::class.java).isNotEmpty() && SandboxChat.replyShown(chat)
        }
        layOut(chat.window.decorView)
        return chat to findAll(list, MultiChannelProductPreviewView::class.java).single()
    }

    private fun layOut(view: View) {
        shadowOf(Looper.getMainLooper()).idle()
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun <T : View> findAll(view: View, type: Class<T>): List<T> {
        val found = mutableListOf<T>()
        if (type.isInstance(view)) found += type.cast(view)!!
        if (view is ViewGroup) for (i in 0 until view.childCount) found += findAll(view.getChildAt(i), type)
        return found
    }

    private fun titles(view: View) = findAll(view, ProductCardView::class.java).filter { it.isShown }
        .map { it.findViewById<TextView>(R.id.tv_title).text.toString() }

    /** A follow-up typed after the answer with the finds is answered in its own round, brought into view with no arrow down. */
    @Test
    fun followUpAfterTheFindsIsBroughtIntoView() {
        val chat = SandboxChat.openChatOnSandbox("7603", PROMPT)
        val list = chat.findViewById<RecyclerView>(R.id.rv_messages)!!
        SandboxChat.waitFor("the sourcing card") { findAll(list, MultiChannelProductPreviewView::class.java).isNotEmpty() && SandboxChat.replyShown(chat) }
        val compose = chat.findViewById<ComposeBar>(R.id.compose_bar)!!
        compose.setText("and jute ones too")
        // the bar takes the send once it has left the reply's streaming state (the next presentation update)
        SandboxChat.waitFor("follow-up taken") { compose.submit(); compose.buildFinalQuery().isEmpty() }
        SandboxChat.awaitAnswer(chat, "and jute ones too")
        assertFalse(chat.findViewById<View>(R.id.btn_scroll_to_bottom)!!.isShown)
    }

    @Test
    fun sourcingAnswerShowsTheFindsAndTheCardsOpenMatchesListAndDetail() {
        val (chat, card) = askForTotes("7601")
        // the agent's store filtered by the prompt's words: the first six of its eight Alibaba.com totes and bags
        val shown = titles(card)
        assertEquals(6, shown.size)
        assertEquals("Canvas zip tote bag", shown.first())
        assertFalse(shown.toString(), shown.any { it.contains("lamp", ignoreCase = true) || it.contains("earbuds") })
        // the suppliers' card of the same answer
        val suppliers = SandboxChat.texts(findAll(chat.window.decorView, MultiChannelSupplierPreviewView::class.java).single())
        assertTrue(suppliers.toString(), suppliers.contains("Yiwu Canvas Crafts"))

        // a product's matches line opens its matches sheet: the cotton tote meets "tote" and "bag", not "canvas"
        val cotton = findAll(card, ProductCardView::class.java).first { it.findViewById<TextView>(R.id.tv_title).text.toString() == "Cotton tote bag natural" }
        cotton.findViewById<View>(R.id.tv_matches).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = ShadowDialog.getLatestDialog() as MatchesDialog
        assertTrue(sheet.findViewById<TextView>(R.id.tv_matches_title)!!.text.endsWith(" 2/3"))
        val requirements = sheet.findViewById<RecyclerView>(R.id.recycler_view)!!
        layOut(requirements)
        assertEquals(listOf("tote", "bag", "canvas"), (0 until 3).map {
            requirements.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_content).text.toString().trim()
        })
        sheet.dismiss()

        // "view more" opens the sourcing list page on the card's six, and its end asks the agent for the other two
        card.viewMore.performClick()
        val intent = shadowOf(chat).nextStartedActivity!!
        assertEquals(SourcingListActivity::class.java.name, intent.component!!.className)
        val page = Robolectric.buildActivity(SourcingListActivity::class.java, intent).setup().get()
        layOut(page.window.decorView)
        assertEquals("canvas tote bag", page.findViewById<TextView>(R.id.tv_title).text.toString())
        val rows = page.findViewById<RecyclerView>(R.id.rv_list)
        assertEquals(4, rows.adapter!!.itemCount) // six products two a row, then the footer
        rows.scrollBy(0, 4000)
        SandboxChat.waitFor("the list's second page") { rows.adapter!!.itemCount == 5 }
        rows.scrollToPosition(3)
        layOut(page.window.decorView)
        assertTrue(titles(rows).toString(), titles(rows).contains("Printed canvas tote bag"))
        rows.scrollToPosition(0)
        layOut(page.window.decorView)

        // a product in the list opens its detail page
        findAll(findAll(rows, ProductCardView::class.java).first(), ProductImageView::class.java).first().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        var next = shadowOf(page).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        var opened: Activity = page
        repeat(3) { // the router may pass through its trampoline page first
            if (opened is ProductDetailActivity || next == null) return@repeat
            opened = Robolectric.buildActivity(Class.forName(next!!.component!!.className).asSubclass(Activity::class.java), next).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            next = shadowOf(opened).nextStartedActivity
        }
        assertTrue(opened is ProductDetailActivity)
        assertTrue(opened.intent.toUri(0), opened.intent.toUri(0).contains("1600410001"))
    }

    @Test
    fun aCardsAiDealAsksTheAgentAboutTheProduct() {
        val (chat, card) = askForTotes("7604")
        findAll(card, ProductCardView::class.java).first { it.isShown }.findViewById<View>(R.id.tv_send_inquiry_button).performClick()
        // the product goes to the agent as the user's next turn, with the card's product as its reference
        SandboxChat.awaitAnswer(chat, chat.getString(R.string.work_supplier_ai_deal))
    }

    /** J064: the channel chosen on a card stays chosen when the card is drawn again (after a follow-up, scrolled back to). */
    @Test
    fun aCardsChosenChannelIsKept() {
        val (chat, card) = askForTotes("7605")
        findAll(card, TextView::class.java).first { it.text.toString() == "1688.com" }.performClick()
        val compose = chat.findViewById<ComposeBar>(R.id.compose_bar)!!
        compose.setText("and in navy")
        SandboxChat.waitFor("follow-up taken") { compose.submit(); compose.buildFinalQuery().isEmpty() }
        SandboxChat.awaitAnswer(chat, "and in navy")
        val list = chat.findViewById<RecyclerView>(R.id.rv_messages)!!
        dragDown(list) // the follow-up's round was brought to the top: the user drags back to the card
        layOut(chat.window.decorView)
        val again = findAll(list, MultiChannelProductPreviewView::class.java).first()
        assertEquals("Canvas tote bag blank", titles(again).first())
    }

    @Test
    fun aCardsProductChatControlOpensThe1688SellersChat() {
        val work = WorkApis(SandboxChat.gateway)
        AgentSourcingRows.sellers().forEach { (havanaId, loginId) -> work.addSeller(havanaId, loginId) }
        val (chat, card) = askForTotes("7602")
        // the buyer has bound a 1688 account (the connector's authorization, approved at the gateway)
        val repository = ConnectorAccountRepository(chat)
        val state = android.net.Uri.parse(repository.startAuthorization("ali1688").authorizationUrl).getQueryParameter("state")
        assertTrue(work.approve(state, "buyer-1688", "Fair Goods Ltd"))

        // the card's 1688.com tab, then its first product's chat control
        findAll(card, TextView::class.java).first { it.text.toString() == "1688.com" }.performClick()
        layOut(chat.window.decorView)
        val blank = findAll(card, ProductCardView::class.java).first { it.isShown }
        assertEquals("Canvas tote bag blank", blank.findViewById<TextView>(R.id.tv_title).text.toString())
        blank.findViewById<View>(R.id.iv_chat_icon).performClick()

        // the coordinator checks the binding, asks the seller's login id and opens the 1688 chat page on it
        SandboxChat.waitFor("the 1688 chat page") { shadowOf(chat).peekNextStartedActivity() != null }
        val started = shadowOf(chat).nextStartedActivity
        assertEquals(Ali1688ChatWebActivity::class.java.name, started.component!!.className)
        val entry = started.getStringExtra("ali1688ChatEntry")!!
        assertTrue(entry, entry.contains("seller-co-3301") && entry.contains("610020001"))
        val page = Robolectric.buildActivity(Ali1688ChatWebActivity::class.java, started).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page.isFinishing)
    }

    @Test
    fun withoutABound1688AccountTheChatControlOpensTheBindingPageInstead() {
        val (chat, card) = askForTotes("7603")
        findAll(card, TextView::class.java).first { it.text.toString() == "1688.com" }.performClick()
        layOut(chat.window.decorView)
        findAll(card, ProductCardView::class.java).first { it.isShown }.findViewById<View>(R.id.iv_chat_icon).performClick()

        // the buyer's accounts hold no 1688 one: the coordinator opens the 1688 binding page
        SandboxChat.waitFor("the 1688 binding page") { shadowOf(chat).peekNextStartedActivity() != null }
        val started = shadowOf(chat).nextStartedActivity
        assertEquals(ConnectorBindingWebActivity::class.java.name, started.component!!.className)
        // closed without binding: no seller chat opens
        val binding = Robolectric.buildActivity(ConnectorBindingWebActivity::class.java, started).setup()
        binding.get().findViewById<View>(R.id.connector_binding_close).performClick()
        binding.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(chat).nextStartedActivity)
    }
}
