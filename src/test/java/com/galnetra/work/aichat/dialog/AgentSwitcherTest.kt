package com.galnetra.work.aichat.dialog

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.descendants
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.alibaba.intl.android.i18n.language.LanguageEnum
import com.galnetra.android.app.R
import com.galnetra.android.app.activity.MainActivity
import com.galnetra.work.aichat.AIChatActivity
import com.galnetra.work.aichat.SandboxChat
import com.galnetra.work.home.AccioWorkFragment
import com.galnetra.work.home.WorkHomeStart
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.widget.ComposeBar
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.gateway.WsGateway

/**
 * J056: on the Work home the agent card's switch opens the switcher of the sandbox's agents; the one picked becomes
 * the home's agent, and a task sent from the home runs on it.
 */
@RunWith(RobolectricTestRunner::class)
class AgentSwitcherTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startGateway() {
            WorkHomeStart.freshProcess()
            SandboxChat.start()
        }

        @AfterClass @JvmStatic
        fun stopGateway() {
            AccioWorkRuntime.updateAgents(RcLinkType.VPS, emptyList(), "test", null, false)
            SandboxChat.stop()
            LanguageEnum.getInstance().setFilter(null)
        }
    }

    @Test
    fun pickedAgentBecomesTheHomeAgent() {
        // The sandbox runs its default agent and a second one installed there.
        SandboxChat.agents.installOnSandbox("7902", JSONObject().fluentPut("id", "researcher").fluentPut("name", "Researcher")
            .fluentPut("groupId", "personal").fluentPut("description", "Reads and sums up papers"))
        // From the launcher; the user agrees to the privacy terms and lands on the Work home.
        val main = WorkHomeStart.launchOnSandbox("7902").get()
        val home = main.supportFragmentManager.findFragmentByTag(MainActivity.TAB_HOME) as AccioWorkFragment

        // The home has both once the sandbox's agent list has arrived over the sandbox link, which comes up by
        // itself at this signed-in start (the list the home asked for before then is fetched once it is ready).
        SandboxChat.waitFor("home with two agents") {
            home.orderedHomeSwitcherAgents().size == 2 && home.selectedAgent != null
        }
        assertEquals(WsGateway.SANDBOX_AGENT, home.selectedAgent!!.id)

        // The switch on the agent card opens the switcher over the home.
        home.requireView().findViewById<View>(R.id.accio_work_agent_card_switch)!!.performClick()
        var sheet: AgentSwitcherBottomSheetFragment? = null
        SandboxChat.waitFor("agent switcher") {
            sheet = main.supportFragmentManager.findFragmentByTag("agent-switcher") as? AgentSwitcherBottomSheetFragment
            sheet?.view != null
        }
        val rv = sheet!!.requireView().findViewById<RecyclerView>(R.id.agent_switcher_rv)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, 1920)
        val rows = (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("Accio", "Researcher"), rows.map { it.findViewById<TextView>(R.id.item_agent_switcher_name).text.toString() })
        rows[1].performClick()

        // The sheet closes and the home now runs the picked agent, showing its description.
        SandboxChat.waitFor("home agent switched") { home.selectedAgent?.id == "researcher" && sheet?.isAdded == false }
        val desc = home.requireView().findViewById<TextView>(R.id.accio_work_agent_desc)
        SandboxChat.waitFor("description of the picked agent, was '${desc.text}'") { desc.text.toString() == "Reads and sums up papers" }

        // A task sent from the home opens the chat with the picked agent, which the chat names and its turn runs on.
        val prompt = "sum up the bamboo papers"
        home.requireView().findViewById<ComposeBar>(R.id.accio_work_compose_bar)!!.apply { setText(prompt); submit() }
        var route: Intent? = null
        SandboxChat.waitFor("chat opened") {
            route = generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.component?.className == AIChatActivity::class.java.name }
            route != null
        }
        assertEquals("researcher", route!!.data!!.getQueryParameter("agentId"))
        val chat = Robolectric.buildActivity(AIChatActivity::class.java, route).setup().get()
        SandboxChat.awaitAnswer(chat, prompt)
        assertEquals("researcher", SandboxChat.agents.conversation(chat.viewModel.getConversationId())!!.getString("agentId"))
        val input = chat.findViewById<ComposeBar>(R.id.compose_bar)!!.descendants.filterIsInstance<EditText>().first()
        assertEquals("Researcher", input.hint.toString())
    }
}
