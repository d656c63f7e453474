/*
 * Runs "Chat now" end to end in the started app through SandboxChat, whose gateway is started once
 * for the class, with toasts tracked before each test and a sign-out after. Each test publishes a
 * product and its supplier, registers the supplier's IM account, binds the buyer's account, signs
 * in, launches the home activity and opens the product detail through ProductInterface. follow
 * then walks the started intents, building each routed page in turn, until the IM chat, whose URI
 * carries targetAliId and chatToken in its query.
 */
package com.galnetra.android.product.detail

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.hermes.im.ChattingActivityV2
import com.galnetra.android.app.R
import com.galnetra.android.product.base.ProductInterface
import com.galnetra.android.product.base.model.DetailPassModel
import com.galnetra.work.aichat.SandboxChat
import com.galnetra.work.home.WorkHomeStart
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.gateway.ImAccountIdsApi
import stubs.gateway.ProductDetailApi
import unnamed.ChatNowService
import unnamed.ProductDetailGateway

/** J084: in the started app, "Chat now" on a product confirms the buyer's Alibaba binding and opens the supplier's IM chat. */
@RunWith(RobolectricTestRunner::class)
class ProductChatNowTest {
    companion object {
        /**
         * JvmStatic puts these companion methods on the class as static methods, which JUnit
         * requires of BeforeClass and AfterClass hooks.
         */
        @BeforeClass @JvmStatic
        fun startGateway() = SandboxChat.start()

        @AfterClass @JvmStatic
        fun stopGateway() = SandboxChat.stop()
    }

    @Before
    fun trackToasts() = SandboxChat.trackToasts()

    @After
    fun signOut() = SandboxChat.signOut()

    @Test
    fun chatNowOpensTheSuppliersImChat() {
        SandboxChat.gateway.api<ProductDetailApi>(ProductDetailApi.FIRST_SCREEN).publish(
            "p-84", JSON.parseArray("""[{"key":"product","data":{"productName":"Steel bolt","moq":"100"}}]"""),
            JSONArray(), 5005L, "Acme Supply", "acme01",
        )
        // Links supplier login acme01 to IM id 5005, the value the chat URI's targetAliId is
        // checked against.
        SandboxChat.gateway.api<ImAccountIdsApi>(ImAccountIdsApi.NAME).addAccount("acme01", "5005", "5005")
        SandboxChat.work.bind("8401", "alibaba", "alibaba-8401", "buyer8401", "Buyer Co")
        SandboxChat.signIn("8401")
        val main = WorkHomeStart.launch().get()
        ProductInterface.getInstance().goToProductDetail(
            "supplierCard", main, "p-84", "", passModel = DetailPassModel(dataSource = "Alibaba.com", productName = "Steel bolt"),
        )
        // Started activities are only recorded under Robolectric, so the detail intent is built
        // and run by hand.
        val page = follow(main) { it == ProductDetailActivity::class.java.name }.let {
            Robolectric.buildActivity(ProductDetailActivity::class.java, it).setup().get()
        }
        val list = page.findViewById<RecyclerView>(R.id.product_detail_recycler_view)
        // Waits until the recycler has floors, so the first screen has arrived before Chat now is
        // tapped.
        SandboxChat.waitFor("the product's floors") { (list.adapter?.itemCount ?: 0) > 0 }

        page.findViewById<View>(R.id.btn_chat_now).performClick()
        val chat = follow(page) { it == ChattingActivityV2::class.java.name }
        assertEquals("5005", Uri.parse(chat.dataString).getQueryParameter("targetAliId"))
    }

    /** A product whose chat was handed out to one account, opened after another account signs in, chats with the new account's token. */
    @Test
    fun chatNowAfterAnAccountChangeUsesTheNewAccountsToken() {
        SandboxChat.gateway.api<ProductDetailApi>(ProductDetailApi.FIRST_SCREEN).publish(
            "p-52", JSON.parseArray("""[{"key":"product","data":{"productName":"Hex nut","moq":"100"}}]"""),
            JSONArray(), 5205L, "Acme Supply", "acme52",
        )
        SandboxChat.gateway.api<ImAccountIdsApi>(ImAccountIdsApi.NAME).addAccount("acme52", "5205", "5205")
        SandboxChat.work.bind("5201", "alibaba", "alibaba-5201", "buyer5201", "Buyer Co")
        SandboxChat.work.bind("5202", "alibaba", "alibaba-5202", "buyer5202", "Other Co")
        SandboxChat.signIn("5201")
        val main = WorkHomeStart.launch().get()
        // The same home activity opens the page both times; between the two opens the session
        // switches from buyer 5201 to 5202.
        val first = chatNowToken(main)
        SandboxChat.signOut()
        SandboxChat.signIn("5202")

        val second = chatNowToken(main)
        assertNotEquals(first, second)
        // The expected token is fetched directly from the gateway while 5202 is signed in, so
        // second must be the current account's token and differ from the first.
        assertEquals(ProductDetailGateway.getInstance().distributeChat("", "", "", "p-52", 5205L).chatToken, second)
    }

    /** Opens p-52's page from [main] once its chat is handed out, taps "Chat now" and gives the opened chat's token. */
    private fun chatNowToken(main: Activity): String? {
        ProductInterface.getInstance().goToProductDetail(
            "supplierCard", main, "p-52", "", passModel = DetailPassModel(dataSource = "Alibaba.com", productName = "Hex nut"),
        )
        val page = follow(main) { it == ProductDetailActivity::class.java.name }.let {
            Robolectric.buildActivity(ProductDetailActivity::class.java, it).setup().get()
        }
        val list = page.findViewById<RecyclerView>(R.id.product_detail_recycler_view)
        SandboxChat.waitFor("the product's floors") { (list.adapter?.itemCount ?: 0) > 0 }
        // Waits until ChatNowService holds distribution data for p-52, so the tap does not run
        // before this page's chat has been handed out.
        SandboxChat.waitFor("the product's chat handed out") { ChatNowService.getDistributeData("p-52") != null }
        page.findViewById<View>(R.id.btn_chat_now).performClick()
        // getQueryParameter gives null when the chat URI has no chatToken, hence the nullable
        // return.
        return Uri.parse(follow(page) { it == ChattingActivityV2::class.java.name }.dataString).getQueryParameter("chatToken")
    }

    /** The activity [from] starts that [isTarget] takes, through the router's pages before it. */
    private fun follow(from: Activity, isTarget: (String) -> Boolean): Intent {
        // top is the most recently built page; each round reads the next intent from it and then
        // from the application, since a page may start the next one through either.
        var top = from
        var target: Intent? = null
        SandboxChat.waitFor("the started page") {
            val next = shadowOf(top).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            val name = next?.component?.className
            // No intent yet means waiting another round; the target's intent is kept without
            // launching it; any other class is built as a routed page so its own start is seen
            // next round.
            when {
                name == null -> Unit
                isTarget(name) -> target = next
                else -> top = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), next).setup().get()
            }
            // Idles each round so work posted by the pages built so far runs.
            shadowOf(Looper.getMainLooper()).idle()
            target != null
        }
        return target!!
    }
}
