package com.galnetra.work.sidebar

import android.content.Intent
import android.net.Uri
import android.nirvana.core.bus.route.RouteConfig
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.galnetra.android.sliding.CustomDrawerLayout
import com.galnetra.android.app.R
import com.galnetra.work.aichat.AIChatActivity
import com.galnetra.work.aichat.SandboxChat
import com.galnetra.work.home.WorkHomeStart
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import unnamed.SidebarManager
import unnamed.WorkRouteRegistry

/** J058: a task answered on the cloud sandbox is listed in the chat's sidebar under its agent, and its row reopens it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SidebarTasksTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startGateway() {
            SandboxChat.start()
            // as the app's start (InitRouteBusTask) registers the chat's route
            WorkRouteRegistry.registerRoutes(RouteConfig.getInstance())
        }

        @AfterClass @JvmStatic
        fun stopGateway() = SandboxChat.stop()
    }

    /** Each test starts as a fresh process: the previous test's end can drop a feature refresh holding the agent catalog's lock. */
    @Before
    fun releaseLocks() = WorkHomeStart.releaseDroppedFeatureLocks()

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

    /**
     * A PC paired but offline at sign-in: the drawer's PC tab lists no task. Once the PC is online and picked in the
     * drawer's environment sheet, its link connects and the open PC tab lists the task (PcOnlineCollector).
     */
    @Test
    fun pcTabListsTasksOnceThePcComesOnline() {
        val prompt = "list five bamboo cutting boards"
        val pc = SandboxChat.agents.pairPc("7203", "accio")
        SandboxChat.agents.setOnline(pc, false)
        SandboxChat.awaitAnswer(SandboxChat.openChatOnSandbox("7203", prompt), prompt)
        WorkHomeStart.restartLinkWatch()
        val route = Intent(RuntimeEnvironment.getApplication(), AIChatActivity::class.java)
            .setData(Uri.parse("enalibaba://aiChat?linkType=pc"))
        val chat = Robolectric.buildActivity(AIChatActivity::class.java, route).setup().get()
        chat.findViewById<View>(R.id.btn_nav_sidebar).performClick()
        chat.findViewById<CustomDrawerLayout>(R.id.chat_sidebar_drawer).openDrawer(GravityCompat.START, false)
        val history = chat.findViewById<RecyclerView>(R.id.rv_chat_history)!!
        chat.findViewById<View>(R.id.fl_tab_local).performClick()
        SandboxChat.waitFor("empty PC tab") { SandboxChat.texts(history).contains(chat.getString(R.string.work_sidebar_no_tasks)) }

        SandboxChat.agents.setOnline(pc, true)
        chat.findViewById<View>(R.id.sidebar_environment).performClick()
        // the sheet shows its empty row until the account's PCs load, and reloads them every second while it is shown
        var row: View? = null
        SandboxChat.waitFor("PC-$pc online in the sheet") {
            val section = (ShadowDialog.getLatestDialog() as? BottomSheetDialog)?.findViewById<ViewGroup>(R.id.work_environment_device_section)
            row = section?.let { s -> (0 until s.childCount).map { s.getChildAt(it) } }?.firstOrNull {
                it.findViewById<TextView>(R.id.work_environment_device_name)?.text?.toString() == "PC-$pc"
            }
            row?.findViewById<TextView>(R.id.work_environment_device_status)?.text?.contains(chat.getString(R.string.work_device_online)) == true
        }
        row!!.performClick()
        SandboxChat.waitFor("PC task in " + SandboxChat.texts(history)) { taskRow(history, prompt) != null }
    }

    /** J015: the Work home's menu button opens the work sidebar too, and its settings icon the settings sheet. */
    @Test
    fun homeMenuButtonOpensTheSidebarAndSettings() {
        val main = WorkHomeStart.launchOnSandbox("7204").get()
        main.findViewById<View>(R.id.accio_work_menu_button).performClick()
        SandboxChat.waitFor("sidebar") { SidebarManager.findSidebarFragment(main.supportFragmentManager)?.view != null }
        // the drawer's open animation settles on drawn frames, which this test does not draw: it ends at once
        SidebarManager.findDrawerLayout(main)!!.openDrawer(GravityCompat.START, false)
        assertTrue(SidebarManager.isSidebarOpen(main))
        main.findViewById<View>(R.id.iv_settings_icon).performClick()
        SandboxChat.waitFor("settings sheet") { main.supportFragmentManager.findFragmentByTag("settings_bottom_sheet") != null }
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
