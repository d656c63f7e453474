package com.galnetra.work.aichat

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import com.galnetra.android.app.R
import com.galnetra.work.widget.ComposeBar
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
import unnamed.MessageStore

/**
 * J055 (opening part): the chat opens from its route once the Work module has started, and
 * while its cloud sandbox link is still connecting the compose bar shows it and refuses a typed prompt.
 */
@RunWith(RobolectricTestRunner::class)
// the boot's statics (routes, language, consent) stay in this sandbox, as in the start test's
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AIChatRouteTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startGateway() = SandboxChat.start()

        @AfterClass @JvmStatic
        fun stopGateway() = SandboxChat.stop()
    }

    @Test
    fun chatOpensFromRouteAndWaitsForTheSandbox() {
        // The application's main-process start of the Work module (what AccioApplication runs once the privacy gate lets it start).
        SandboxChat.signIn("7001")
        val app = RuntimeEnvironment.getApplication()
        val route = Intent(app, AIChatActivity::class.java).setData(Uri.parse("enalibaba://aiChat?linkType=vps"))
        val chat = Robolectric.buildActivity(AIChatActivity::class.java, route).setup().get()
        val compose = chat.findViewById<ComposeBar>(R.id.compose_bar)!!
        val list = chat.findViewById<ViewGroup>(R.id.rv_messages)!!

        // The sandbox link is still coming up: the compose bar says so and a typed prompt is not sent.
        SandboxChat.waitFor("device dot") { SandboxChat.texts(compose).contains(chat.getString(R.string.work_status_connecting)) }
        val prompt = "find me ten ceramic mugs"
        compose.setText(prompt)
        compose.submit()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(SandboxChat.texts(list).none { it.contains(prompt) })
        assertTrue(MessageStore.getMessages(chat.viewModel.getConversationId()).isEmpty())
    }
}
