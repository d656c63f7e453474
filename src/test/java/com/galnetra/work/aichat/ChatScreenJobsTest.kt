/*
 * Tests the chat screen against a loopback gateway and agent websocket that the class starts
 * itself, then hands them to SandboxChat. Most tests open a chat whose first prompt the agent
 * echoes back, wait for a given row type to render and then act on it. That can be a widget's web
 * bridge, a code block, the compose bar's mode picker or the model picks. Two tests open the chat
 * from its deep-link route instead: one checks that the quota bubble leads to the paywall, the
 * other that an attached file is uploaded. Each test restores the sign-in and network environment
 * afterwards through leaveSandbox or its own finally block.
 */
package com.galnetra.work.aichat

import android.alibaba.member.base.MemberInterface
import android.alibaba.member.interfaceimpl.MemberInterfaceImpl
import android.alibaba.member.sdk.biz.BizMember
import android.alibaba.member.sdk.pojo.LoginSession
import android.alibaba.member.subscription.ui.SubscriptionPaywallCNActivity
import android.nirvana.core.bus.route.RouteConfig
import com.ali.user.mobile.common.api.AliUserLogin
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.intl.android.routes.AccioMemberRouteProvider
import com.taobao.login4android.Login
import stubs.gateway.MemberApis
import stubs.gateway.SubscriptionApis
import unnamed.LoginFlags
import unnamed.MemberAccountCache
import android.alibaba.support.hybird.view.HybridWebView
import android.widget.ImageButton
import com.alibaba.android.intl.hybrid.interfaces.HybridInterface
import com.alibaba.intl.android.apps.poseidon.app.boottask.HybridInitTask
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.work.aichat.components.markdown.items.widget.WidgetFullscreenDialog
import com.galnetra.work.aichat.components.markdown.items.widget.WidgetView
import com.galnetra.work.aichat.components.markdown.items.codeblock.MarkdownCodeBlockView
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.impl.WorkManagerImpl
import com.alibaba.intl.android.mtop.MtopClient
import com.alibaba.intl.android.mtop.MtopRuntime
import com.galnetra.android.app.R
import com.galnetra.work.aichat.paymentguide.PaymentGuideBubbleView
import com.galnetra.work.aichat.paymentguide.QuotaBubbleManager
import com.galnetra.work.widget.ComposeAttachmentItem
import com.galnetra.work.widget.ComposeBar
import java.io.File
import java.time.Duration
import mtopsdk.mtop.intf.MtopSetting
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.gateway.FileUploadApis
import stubs.gateway.GatewayServer
import stubs.gateway.WorkApis
import stubs.gateway.WsGateway
import unnamed.MainProcessInitializer
import unnamed.ModelVO
import unnamed.PreferenceHelper
import unnamed.WsUrlBuilder

/**
 * The chat opened from its route: J069 the out-of-credits bubble above the compose bar opens the
 * paywall; J071 a file picked from the attach menu is uploaded and its URL kept.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ChatScreenJobsTest {
    companion object {
        private lateinit var gateway: GatewayServer
        private lateinit var agents: WsGateway
        private lateinit var uploads: FileUploadApis

        @BeforeClass @JvmStatic
        fun startGateway() {
            // Port 0 lets the server pick a free port; its host is read back afterwards.
            gateway = GatewayServer.withAllApis().start(0)
            // The gateway host is given for each of the three domain arguments, so mtop calls go
            // to the gateway.
            MtopSetting.setMtopDomain(null, gateway.host, gateway.host, gateway.host)
            // The instance is not kept; it is constructed here only for its effect on the gateway.
            WorkApis(gateway)
            uploads = FileUploadApis(gateway)
            agents = WsGateway(gateway).start(0)
            // The chat's websocket URLs are built against the agent server's host.
            WsUrlBuilder.gatewayHostSetting = agents.host
        }

        @AfterClass @JvmStatic
        fun stopGateway() {
            agents.stop()
            gateway.stop()
            PreferenceHelper.resetCache()
            // Nulls WorkManager's static singletons so a later class starts without the instance
            // built during this one.
            for (name in arrayOf("sDelegatedInstance", "sDefaultInstance")) {
                WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
            }
        }
    }

    @After
    fun signOut() {
        // Hides the quota bubble and clears the hybrid and member singletons after each test, so
        // the next test starts with none of them set.
        QuotaBubbleManager.hideBubble()
        HybridInterface.setInstance(null)
        // With the cached instance nulled, the next getInstance call builds a new one.
        MemberInterface::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Waits up to 20 seconds of real time. Each pass advances the main looper by 50 ms and
        // sleeps 20 ms so background threads can make progress.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /**
     * Pre-order search for the first view of the type. When a description is given, the view's
     * content description must also equal it.
     */
    private fun <T : View> find(view: View, type: Class<T>, description: String? = null): T? {
        if (type.isInstance(view) && (description == null || view.contentDescription == description)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type, description)?.let { return it }
        return null
    }

    /**
     * Opens the chat on the sandbox with [prompt] as its first turn; the stand-in agent answers it back, and the
     * answer row comes into the chat's list as the app draws it. Gives the list once [row] is in it.
     */
    private fun <T : View> answerWith(aliId: String, prompt: String, row: Class<T>): Pair<AIChatActivity, T> {
        // SandboxChat's start is never called here, so its servers are pointed at this class's
        // instances before it is used.
        SandboxChat.gateway = gateway
        SandboxChat.agents = agents
        val chat = SandboxChat.openChatOnSandbox(aliId, prompt)
        val list = chat.findViewById<RecyclerView>(R.id.rv_messages)
        // The timeout message includes the list's visible texts, which shows what did render.
        SandboxChat.waitFor("${row.simpleName} in the answer: " + SandboxChat.texts(list)) { find(list, row) != null }
        // Waiting for the reply to end before returning keeps later sends and clicks from meeting
        // a busy chat.
        SandboxChat.waitFor("end of the reply") { SandboxChat.replyShown(chat) }
        return chat to find(list, row)!!
    }

    private fun leaveSandbox() {
        SandboxChat.signOut()
        // Puts mtop back in the online environment, because useSandbox had switched it to pre.
        MtopClient.switchEnvMode(MtopRuntime.ENV_ONLINE)
    }

    /** J062: a widget in an answer opens full screen on a pooled web view, whose page bridge is answered. */
    @Test
    fun widgetOpensFullScreenAndItsBridgeAnswers() {
        try {
            HybridInitTask().run() // the web container's start-up task (installs HybridInterfaceImpl)
            // The echoed answer contains the fenced widget block, so a WidgetView row appears.
            val (chat, widget) = answerWith("7103", "Freight by lane:\n```widget\n<h2>Q3 freight</h2>\n```", WidgetView::class.java)
            val expand = chat.getString(R.string.work_widget_preview_title)
            // The expand button is picked out by its content description, the widget preview title
            // string.
            find(widget, ImageButton::class.java, expand)!!.performClick()

            val dialog = ShadowDialog.getLatestDialog() as WidgetFullscreenDialog
            assertTrue(dialog.isShowing)
            val page = find(dialog.window!!.decorView, HybridWebView::class.java)!!
            // The bridge message is JSON passed URL-encoded in the data query parameter.
            val ready = "accio-widget://bridge?data=" + Uri.encode("{\"type\":\"widget:ready\"}")
            // A true result means the web client took the bridge URL itself rather than loading
            // it.
            assertTrue(page.hybridWebViewClient.shouldOverrideUrlLoading(page, ready))
            // Running the main looper lets the bridge's reply be evaluated into the page.
            shadowOf(Looper.getMainLooper()).idle()
            val script = shadowOf(page.systemWebView).lastEvaluatedJavascript
            // The reply must be a finalize message that carries the widget's HTML.
            assertTrue(script, script.contains("\"type\":\"widget:finalize\"") && script.contains("<h2>Q3 freight</h2>"))
            dialog.dismiss()
        } finally {
            leaveSandbox()
        }
    }

    /** J062: a widget's page asks the chat to send a message; the chat sends it as the user's next turn. */
    @Test
    fun widgetSendMessageIsSentAsTheUsersTurn() {
        try {
            HybridInitTask().run()
            val (chat, widget) = answerWith("7105", "Pick a lane:\n```widget\n<button>Ask</button>\n```", WidgetView::class.java)
            val page = find(widget, HybridWebView::class.java)!!
            // A sendMessage bridge call with the text to send.
            val ask = "accio-widget://bridge?data=" + Uri.encode("{\"type\":\"widget:sendMessage\",\"text\":\"Quote lane 7\"}")
            assertTrue(page.hybridWebViewClient.shouldOverrideUrlLoading(page, ask))
            // Passes once "Quote lane 7" shows as the user's row and again in the echoed answer.
            SandboxChat.awaitAnswer(chat, "Quote lane 7")
        } finally {
            leaveSandbox()
        }
    }

    /** An answer's fenced code block gets the chat's code block row: language label and code. */
    @Test
    fun answerCodeBlockShowsItsLanguageAndCode() {
        try {
            val (_, block) = answerWith("7104", "Run this:\n```kotlin\nval total = 42\n```", MarkdownCodeBlockView::class.java)
            // Among the block's direct children only the language label is a TextView, so the list
            // holds just "kotlin".
            val texts = (0 until block.childCount).map { block.getChildAt(it) }.filterIsInstance<TextView>().map { it.text.toString() }
            assertEquals(listOf("kotlin"), texts)
            // The code text sits nested inside the second child, not as a direct child.
            assertEquals("val total = 42", find(block.getChildAt(1), TextView::class.java)!!.text.toString())
        } finally {
            leaveSandbox()
        }
    }

    /**
     * J055: the chat's compose bar shows its permission mode (the sandbox kept on) and its project (the default
     * workspace of a new chat); the mode opens the permission picker with that mode checked.
     */
    @Test
    fun composeBarShowsPermissionModeAndProject() {
        try {
            SandboxChat.gateway = gateway
            SandboxChat.agents = agents
            val chat = SandboxChat.openChatOnSandbox("7106", "list our fair samples")
            val compose = chat.findViewById<ComposeBar>(R.id.compose_bar)!!
            val shown = SandboxChat.texts(compose)
            // The compose bar's visible texts must include both the short default permission label
            // and the default workspace name.
            assertTrue(shown.toString(), shown.containsAll(listOf(
                chat.getString(R.string.work_default_permission_short), chat.getString(R.string.work_workspace_default))))
            compose.modeButton().performClick()
            val picker = ShadowPopupMenu.getLatestPopupMenu().menu
            // The picker lists the default permission mode first and has it checked.
            assertEquals(chat.getString(R.string.work_default_permission_short), picker.getItem(0).title.toString())
            assertTrue(picker.getItem(0).isChecked)
        } finally {
            leaveSandbox()
        }
    }

    /** J055: the models picked in the chat are kept in turn, the latest pick and the first. */
    @Test
    fun pickedModelsAreKeptInTurn() {
        try {
            SandboxChat.gateway = gateway
            SandboxChat.agents = agents
            val chat = SandboxChat.openChatOnSandbox("7107", "list our fair samples")
            val (first, latest) = ModelVO("fast-1", "Fast") to ModelVO("deep-2", "Deep")
            // Two selections are made in order, and the view model is expected to report the
            // second as latest and the first as first.
            chat.viewModel.selectModel(first)
            chat.viewModel.selectModel(latest)
            assertEquals(latest, chat.viewModel.latestModel())
            assertEquals(first, chat.viewModel.firstModel())
        } finally {
            leaveSandbox()
        }
    }

    /**
     * J069 on the member module's own facade (MemberInterfaceImpl): a member signed in to the
     * gateway whose plan has no credits left gets the out-of-credits bubble in the chat; its action
     * opens the paywall route (iapPayCN in this CN build) with the bubble as its source.
     */
    @Test
    fun outOfCreditsBubbleOpensThePaywall() {
        val email = "quota-7101@example.com"
        // Registers an email and password account on the gateway and returns its account id.
        val aliId = gateway.api<MemberApis>(MemberApis.PASSWORD_LOGIN).addAccount(email, "Secret123", "Quinn", "Buyer")
        // Has the same arguments as the membership set up in pickedFileIsUploadedWithItsUrl,
        // except the last number: 0 here, 100 there.
        gateway.api<SubscriptionApis>(SubscriptionApis.PLANS).setMembership(aliId, "FREE", "FREE", 100, 0)
        val app = RuntimeEnvironment.getApplication()
        SourcingBase.getInstance().setApplicationContext(app)
        // signed in as the login page's presenter does it
        val biz = BizMember.getInstance()
        biz.setAccountCache(MemberAccountCache())
        // The email login's parsed response data becomes the Login session, which the sid, user
        // id, nick and email below are read from.
        Login.setSession(biz.parseLoginResponse(biz.apiMember.emailLogin("App", email, "Secret123", "")).data)
        biz.fetchAccountInfoAfterLogin(LoginSession().apply {
            sid = Login.getSid(); userId = Login.getUserId(); nick = Login.getNick(); this.email = Login.getEmail()
        }, true)
        // Links the login's sid to this account id for mtop calls.
        MtopClient.registerMultiAccountSession(Login.getSid(), aliId)
        // Clears any member facade left from earlier, so the assertion below sees the one
        // getInstance builds now.
        MemberInterface::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        try {
            assertTrue(MemberInterface.getInstance() is MemberInterfaceImpl)
            AccioMemberRouteProvider.registerRouteProvider(RouteConfig.getInstance())
            MainProcessInitializer.init(app)
            val route = Intent(app, AIChatActivity::class.java).setData(Uri.parse("enalibaba://aiChat?linkType=vps"))
            // setup() takes the activity through create, start and resume.
            val chat = Robolectric.buildActivity(AIChatActivity::class.java, route).setup().get()
            val root = chat.findViewById<ViewGroup>(R.id.ll_root)
            waitFor("quota bubble") { find(root, PaymentGuideBubbleView::class.java) != null }
            val bubble = find(root, PaymentGuideBubbleView::class.java)!!
            val action = chat.getString(R.string.work_quota_get_more_credits)
            // Walks the bubble's views level by level. It stops at the first empty level and picks
            // the first TextView whose text is the get-more-credits action.
            val button = generateSequence(listOf<View>(bubble)) { level -> level.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null } }
                .flatten().first { it is TextView && it.text.toString() == action }
            // Empties the started-activity queue so that only what the click starts is checked
            // afterwards.
            while (shadowOf(chat).nextStartedActivity != null) { /* what the chat opened before */ }
            button.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Collects every activity started after the click. The paywall need not be the only
            // one.
            val started = generateSequence { shadowOf(chat).nextStartedActivity }.toList()
            val paywall = started.firstOrNull { it.component?.className == SubscriptionPaywallCNActivity::class.java.name }
            assertTrue("started: $started", paywall != null)
            // The paywall intent's data must name the quota banner as its "src" query parameter.
            assertEquals("work_quota_insufficient_banner", paywall!!.data!!.getQueryParameter("src"))
        } finally {
            // Logs out and resets the login statics, then turns both login flags back on.
            Login.logout()
            MemberInterfaceImpl.loginAppearance = null
            AliUserLogin.setLoginAppreanceExtions(null)
            LoginFlags.isGoogleSnsEnabled = true
            LoginFlags.oneTapEnabled = true
        }
    }

    @Test
    fun pickedFileIsUploadedWithItsUrl() {
        // a member with credits, signed in through the app, opens the chat from its route
        gateway.api<SubscriptionApis>(SubscriptionApis.PLANS).setMembership("7102", "FREE", "FREE", 100, 100)
        SandboxChat.gateway = gateway
        SandboxChat.agents = agents
        try {
            SandboxChat.signIn("7102")
            val app = RuntimeEnvironment.getApplication()
            val route = Intent(app, AIChatActivity::class.java).setData(Uri.parse("enalibaba://aiChat?linkType=vps"))
            val chat = Robolectric.buildActivity(AIChatActivity::class.java, route).setup().get()
            val compose = chat.findViewById<ComposeBar>(R.id.compose_bar)!!
            // A small file in the cache directory stands for the document the user picks.
            val picked = File(chat.cacheDir, "notes.pdf").apply { writeText("%PDF-1.4 quarterly sourcing notes") }

            // Attach menu -> "file" -> the document picker answers with the file.
            compose.onAttachClick!!.invoke(compose)
            val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ViewGroup
            (0 until menu.childCount).map(menu::getChildAt)
                .first { (it as TextView).text.toString() == chat.getString(R.string.work_attach_file) }.performClick()
            // The attach action must start a GET_CONTENT picker for a result.
            val pick = shadowOf(chat).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

            // The upload runs in the background, so the test polls until the first attachment
            // reaches SUCCESS.
            waitFor("upload") { compose.attachments.firstOrNull()?.state == ComposeAttachmentItem.State.SUCCESS }
            // single() also checks that exactly one attachment was added.
            val item = compose.attachments.single()
            assertEquals("notes.pdf", item.name)
            // The attachment's URL must match the one the upload API reports for its storage path.
            assertEquals(item.url, uploads.urlOf("7102", item.ossPath))
            // The storage path is scoped under the account id and keeps the .pdf extension.
            assertTrue(item.ossPath!!.startsWith("work/7102/") && item.ossPath!!.endsWith(".pdf"))
        } finally {
            leaveSandbox()
        }
    }
}
