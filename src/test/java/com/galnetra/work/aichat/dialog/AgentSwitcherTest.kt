package com.galnetra.work.aichat.dialog

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J056: the agent switcher lists the sandbox's agents from the runtime's catalog and hands back the one picked. */
@RunWith(RobolectricTestRunner::class)
class AgentSwitcherTest {
    private fun agent(id: String, name: String, group: String) = AgentVO().apply {
        this.id = id; this.name = name; groupId = group; status = "installed"
    }

    @After
    fun clearCatalog() {
        AccioWorkRuntime.updateAgents(RcLinkType.VPS, emptyList(), "test", null, false)
    }

    @Test
    fun listsTheSandboxAgentsAndPicksOne() {
        // The sandbox's catalog arrives as the feature coordinator hands it to the runtime.
        AccioWorkRuntime.updateAgents(RcLinkType.VPS,
            listOf(agent("a1", "Sourcing", "market"), agent("a2", "Researcher", "personal")), "command", null, true)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.setTheme(R.style.Theme_MaterialComponents_Light)
        var picked: AgentVO? = null
        AgentSwitcherBottomSheetFragment.open(activity.supportFragmentManager, "a1", RcLinkType.VPS) { picked = it }
        shadowOf(Looper.getMainLooper()).idle()

        val sheet = activity.supportFragmentManager.findFragmentByTag("agent-switcher") as AgentSwitcherBottomSheetFragment
        val rv = sheet.requireView().findViewById<RecyclerView>(R.id.agent_switcher_rv)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, 1920)
        assertEquals(2, rv.adapter!!.itemCount)
        // two groups: the tag bar shows
        assertEquals(View.VISIBLE, sheet.requireView().findViewById<View>(R.id.agent_switcher_tag_bar).visibility)

        val row = rv.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Researcher", row.findViewById<TextView>(R.id.item_agent_switcher_name).text.toString())
        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("a2", picked?.id)
        assertTrue(!sheet.isAdded)
    }
}
