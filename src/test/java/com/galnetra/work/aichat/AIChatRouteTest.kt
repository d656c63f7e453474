package com.galnetra.work.aichat

import com.galnetra.work.SignedInMember
import android.alibaba.member.base.MemberInterface
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alibaba.intl.android.mtop.MtopClient
import com.alibaba.intl.android.mtop.MtopRuntime
import com.galnetra.android.app.R
import androidx.work.impl.WorkManagerImpl
import unnamed.PreferenceHelper
import com.galnetra.work.widget.ComposeBar
import java.time.Duration
import mtopsdk.mtop.intf.MtopSetting
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import stubs.gateway.GatewayServer
import stubs.gateway.WorkApis
import stubs.gateway.WsGateway
import unnamed.MainProcessInitializer
import unnamed.MessageStore
import unnamed.WsUrlBuilder

/**
 * J055 (opening part): the chat opens from its route once the Work module has started, and
 * while its cloud sandbox link is still connecting the compose bar shows it and refuses a typed prompt.
 */
@RunWith(RobolectricTestRunner::class)
// the boot's statics (routes, language, consent) stay in this sandbox, as in the start test's
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AIChatRouteTest {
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
            agents.stop()
            gateway.stop()
            MemberInterface::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
            // as after the start test: consent and the boot's WorkManager live in statics
            PreferenceHelper.resetCache()
            for (name in arrayOf("sDelegatedInstance", "sDefaultInstance")) {
                WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
            }
        }
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private fun texts(view: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (view is TextView && view.isShown) out += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        return out
    }

    @Test
    fun chatOpensFromRouteAndWaitsForTheSandbox() {
        val sid = gateway.sessions().open("7001")
        MtopClient.registerMultiAccountSession(sid, "7001")
        MemberInterface::class.java.getDeclaredField("sInstance").apply { isAccessible = true }
            .set(null, SignedInMember("7001", sid))
        val app = RuntimeEnvironment.getApplication()
        // The application's main-process start of the Work module (what AccioApplication runs once the privacy gate lets it start).
        MainProcessInitializer.init(app)
        val route = Intent(app, AIChatActivity::class.java).setData(Uri.parse("enalibaba://aiChat?linkType=vps"))
        val chat = Robolectric.buildActivity(AIChatActivity::class.java, route).setup().get()
        val compose = chat.findViewById<ComposeBar>(R.id.compose_bar)!!
        val list = chat.findViewById<ViewGroup>(R.id.rv_messages)!!

        // The sandbox link is still coming up: the compose bar says so and a typed prompt is not sent.
        waitFor("device dot") { texts(compose).contains(chat.getString(R.string.work_status_connecting)) }
        val prompt = "find me ten ceramic mugs"
        compose.setText(prompt)
        compose.submit()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(list).none { it.contains(prompt) })
        assertTrue(MessageStore.getMessages(chat.viewModel.getConversationId()).isEmpty())
    }
}
