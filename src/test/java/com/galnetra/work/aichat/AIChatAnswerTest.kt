package com.galnetra.work.aichat

import android.alibaba.member.base.MemberInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.impl.WorkManagerImpl
import com.alibaba.intl.android.mtop.MtopClient
import com.alibaba.intl.android.mtop.MtopRuntime
import com.galnetra.android.app.R
import com.galnetra.work.SignedInMember
import com.galnetra.work.session.AccioWorkServices
import java.time.Duration
import mtopsdk.mtop.intf.MtopSetting
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import stubs.gateway.GatewayServer
import stubs.gateway.WorkApis
import stubs.gateway.WsGateway
import unnamed.AppSpaceManager
import unnamed.MainProcessInitializer
import unnamed.PreferenceHelper
import unnamed.WsUrlBuilder

/** J055: a task handed to the chat opened from its route is answered by the cloud sandbox's agent, streamed into the list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AIChatAnswerTest {
    companion object {
        private lateinit var gateway: GatewayServer
        private lateinit var agents: WsGateway

        @BeforeClass @JvmStatic
        fun startGateway() {
            gateway = GatewayServer.withAllApis().start(0)
            MtopSetting.setMtopDomain(null, gateway.host, gateway.host, gateway.host)
            WorkApis(gateway)
            agents = WsGateway(gateway).start(0)
            WsUrlBuilder.gatewayHostSetting = agents.host
        }

        @AfterClass @JvmStatic
        fun stopGateway() {
            MtopClient.switchEnvMode(MtopRuntime.ENV_ONLINE)
            agents.stop()
            gateway.stop()
            PreferenceHelper.resetCache()
            for (name in arrayOf("sDelegatedInstance", "sDefaultInstance")) {
                WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
            }
        }
    }

    @After
    fun signOut() {
        MemberInterface::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        AppSpaceManager.clearActiveSpace()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            if (System.currentTimeMillis() >= deadline) {
                val link = AccioWorkServices.linkCoordinator.getLinkState(RcLinkType.VPS)
                assertTrue("timed out: $what (sandbox link $link)", false)
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private fun texts(view: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (view is TextView && view.isShown) out += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        return out
    }

    private fun openChatOnSandbox(aliId: String, question: String): AIChatActivity {
        val app = RuntimeEnvironment.getApplication()
        // an online, validated network (the sandbox link checks it before each connect)
        val network = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, capabilities)
        val sid = gateway.sessions().open(aliId)
        MtopClient.registerMultiAccountSession(sid, aliId)
        MemberInterface::class.java.getDeclaredField("sInstance").apply { isAccessible = true }
            .set(null, SignedInMember(aliId, sid))
        MainProcessInitializer.init(app)
        // the app's start set its own gateway domains: back to the loopback one
        MtopSetting.setMtopDomain(null, gateway.host, gateway.host, gateway.host)
        // the work SDK's own domains (pairing, sandbox session) are online-only; pre uses the gateway's
        MtopClient.switchEnvMode(MtopRuntime.ENV_PRE)
        // the sign-in's notice: the work account session resolves the new account and loads its spaces
        AccioWorkServices.accountSession.requestRefresh()
        val route = Intent(app, AIChatActivity::class.java).setData(Uri.parse("enalibaba://aiChat?linkType=vps&question=" + Uri.encode(question)))
        val chat = Robolectric.buildActivity(AIChatActivity::class.java, route).setup().get()
        return chat
    }

    private fun awaitAnswer(chat: AIChatActivity, prompt: String) {
        // the stand-in agent streams the prompt back as its answer, after the user's own row
        val list = chat.findViewById<ViewGroup>(R.id.rv_messages)!!
        waitFor("answer to '$prompt' in " + texts(list)) { texts(list).count { it.contains(prompt) } >= 2 }
    }

    @Test
    fun typedPromptIsAnsweredInTheList() {
        // the home hands the typed task to the chat as its first turn
        val chat = openChatOnSandbox("7201", "find me ten ceramic mugs")
        awaitAnswer(chat, "find me ten ceramic mugs")
    }
}
