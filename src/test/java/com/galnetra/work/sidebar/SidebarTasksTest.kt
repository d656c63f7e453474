package com.galnetra.work.sidebar

import android.content.Intent
import android.nirvana.core.bus.route.RouteConfig
import android.view.View
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.sliding.CustomDrawerLayout
import com.galnetra.android.app.R
import com.galnetra.work.aichat.AIChatActivity
import com.galnetra.work.aichat.SandboxChat
import com.galnetra.work.home.WorkHomeStart
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.SidebarManager
import unnamed.WorkRouteRegistry

/** J058: a task answered on the cloud sandbox is listed in the chat's sidebar under its agent, and its row reopens it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SidebarTasksTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startGateway() {
            WorkHomeStart.releaseDroppedFeatureLocks()
            SandboxChat.start()
            // as the app's start (InitRouteBusTask) registers the chat's route
            WorkRouteRegistry.registerRoutes(RouteConfig.getInstance())
        }

        @AfterClass @JvmStatic
        fun stopGateway() = SandboxChat.stop()
    }

    @After
    fun signOut() = SandboxChat.signOut()

    @Test
    fun answeredTaskIsListedAndReopens() {
        val prompt = "list five bamboo cutting boards"
        val chat = SandboxChat.openChatOnSandbox("7202", prompt)
        SandboxChat.awaitAnswer(chat, prompt)
        val conversationId = chat.viewModel.getConversationId()

        // the menu button opens the drawer's sidebar, which lists the past tasks under their agent
        chat.findViewById<View>(R.id.btn_nav_sidebar).performClick()
        // the drawer's open animation settles on drawn frames, which this test does not draw: it ends at once
        chat.findViewById<CustomDrawerLayout>(R.id.chat_sidebar_drawer).openDrawer(GravityCompat.START, false)
        val history = chat.findViewById<RecyclerView>(R.id.rv_chat_history)!!
        SandboxChat.waitFor("task row in " + SandboxChat.texts(history)) {
            SidebarManager.isSidebarOpen(chat) && taskRow(history, prompt) != null
        }
        val texts = SandboxChat.texts(history)
        val section = texts.indexOf("Accio")
        assertTrue("agent section above the task in $texts", section >= 0 && section < texts.indexOfFirst { it.contains(prompt) })
        taskRow(history, prompt)!!.performClick()

        // the row opens the chat's route with that conversation, which shows its turn again
        var route: Intent? = null
        SandboxChat.waitFor("chat route started") {
            route = generateSequence { shadowOf(chat).nextStartedActivity }
                .firstOrNull { it.component?.className == AIChatActivity::class.java.name }
            route != null
        }
        assertEquals(conversationId, route!!.data!!.getQueryParameter("conversationId"))
        val reopened = Robolectric.buildActivity(AIChatActivity::class.java, route).setup().get()
        SandboxChat.awaitAnswer(reopened, prompt)
        assertEquals(conversationId, reopened.viewModel.getConversationId())
    }

    /** The list's row (a direct child of the list) showing [text]. */
    private fun taskRow(list: RecyclerView, text: String): View? {
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            if (SandboxChat.texts(row).any { it.contains(text) }) return row
        }
        return null
    }
}
