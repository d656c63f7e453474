package com.galnetra.work.home

import com.galnetra.work.signIn
import com.galnetra.work.signOut
import android.alibaba.member.base.MemberInterface
import android.content.Intent
import android.os.Looper
import androidx.work.impl.WorkManagerImpl
import com.alibaba.intl.android.i18n.language.LanguageEnum
import com.alibaba.intl.android.mtop.MtopClient
import com.galnetra.android.app.R
import com.galnetra.work.aichat.AIChatActivity
import com.galnetra.work.widget.ComposeBar
import java.time.Duration
import mtopsdk.mtop.intf.MtopSetting
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.gateway.GatewayServer
import stubs.gateway.WorkApis
import stubs.gateway.WsGateway
import unnamed.PreferenceHelper
import unnamed.WsUrlBuilder

/** J054: the Work home is the main page's Home tab; a task typed there and sent opens the chat with it. */
@RunWith(RobolectricTestRunner::class)
class WorkHomeTest {
    companion object {
        private lateinit var gateway: GatewayServer
        private lateinit var agents: WsGateway

        @BeforeClass @JvmStatic
        fun startGateway() {
            WorkHomeStart.freshProcess()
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
            signOut()
            // the started CN app limited the process-wide language table to its own languages
            LanguageEnum.getInstance().setFilter(null)
            // consent and the boot's WorkManager live in statics
            PreferenceHelper.resetCache()
            for (name in arrayOf("sDelegatedInstance", "sDefaultInstance")) {
                WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
            }
        }
    }

    @Test
    fun typedTaskOpensTheChat() {
        signIn(gateway, "7002")
        // From the launcher; the user agrees to the privacy terms, which runs the boot.
        val controller = WorkHomeStart.launch()

        // After consent the main page is recreated with the app started.
        val main = controller.get()
        val home = WorkHomeStart.home(controller)
        assertTrue(home.requireView().isShown)
        val prompt = "find me ten ceramic mugs"
        home.requireView().findViewById<ComposeBar>(R.id.accio_work_compose_bar)!!.apply {
            setText(prompt)
            submit()
        }

        // The home routes the task to the chat (enalibaba://aiChat), carrying the question.
        var chat: Intent? = null
        val deadline = System.currentTimeMillis() + 20_000
        while (chat == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            chat = generateSequence { shadowOf(main).nextStartedActivity }
                .firstOrNull { it.component?.className == AIChatActivity::class.java.name }
        }
        assertEquals(prompt, chat?.data?.getQueryParameter("question"))
    }
}
