/*
 * Runs the path from the Work home to the chat for conversation options, against the sandbox
 * gateway. The companion starts a fresh process and the gateway once for the class. After the
 * class it clears the seeded catalog, the options cache and the runtime agent list, so later
 * classes start empty. The test seeds an option catalog for the sandbox's default agent, launches
 * the home and waits for the default option's label. It then opens the sheet, picks the second
 * available option and sends a task. The picked id is checked twice: in the chat route and in the
 * conversation that the gateway records.
 */
package com.galnetra.work.aichat.dialog

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.alibaba.intl.android.i18n.language.LanguageEnum
import com.galnetra.android.app.R
import com.galnetra.work.aichat.AIChatActivity
import com.galnetra.work.aichat.SandboxChat
import com.galnetra.work.home.WorkHomeStart
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.widget.ComposeBar
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.gateway.WsGateway
import unnamed.ConversationOptionsCache

/**
 * J057: on the Work home, the conversation-option entry opens the sheet of the options the gateway serves with
 * the agent list; the option picked becomes the home's option, in which a task sent from the home runs.
 */
@RunWith(RobolectricTestRunner::class)
class ConversationOptionSheetTest {
    companion object {
        /**
         * The account the sandbox is launched on. The option catalog is stored under this key, and
         * teardown clears the same key.
         */
        private const val ALI_ID = "7571"

        @BeforeClass @JvmStatic
        fun startGateway() {
            WorkHomeStart.freshProcess()
            SandboxChat.start()
        }

        @AfterClass @JvmStatic
        fun stopGateway() {
            // Undoes what the test left behind: the seeded catalog and the cached options first,
            // then the agent list, the gateway and the language filter.
            SandboxChat.agents.conversationOptions().clear(ALI_ID)
            ConversationOptionsCache.clear()
            AccioWorkRuntime.updateAgents(RcLinkType.VPS, emptyList(), "test", null, false)
            SandboxChat.stop()
            LanguageEnum.getInstance().setFilter(null)
        }
    }

    @Test
    fun homeEntryPicksAnOptionFromTheGatewaysCatalog() {
        // The sandbox's default agent has three presets; one is retired.
        SandboxChat.agents.conversationOptions().put(ALI_ID, WsGateway.SANDBOX_AGENT, JSON.parseObject("""{
            "label": "Presets",
            "options": [
              {"id": "daily", "displayName": "Daily report", "description": "Summarise today", "avatar": "",
               "available": true, "default": true, "src": [], "prompts": ["What happened today?"]},
              {"id": "retired", "displayName": "Retired", "avatar": "", "available": false, "default": false},
              {"id": "weekly", "displayName": "Weekly review", "avatar": "", "available": true, "default": false}
            ]}"""))
        val controller = WorkHomeStart.launchOnSandbox(ALI_ID)
        val home = WorkHomeStart.home(controller)
        // The label is looked up anew on every call, because the home's view may not exist yet
        // while waitFor polls.
        val label = { home.view?.findViewById<TextView>(R.id.accio_work_conversation_option_label) }
        // The home shows its default option once the agent list with its options has arrived over the sandbox link, which
        // comes up by itself at this signed-in start; the list the home asked for before then is fetched once it is ready.
        SandboxChat.waitFor("the home's option entry") { label()?.isShown == true && label()?.text == "Daily report" }

        home.requireView().findViewById<View>(R.id.accio_work_conversation_option_entry).performClick()
        var sheet: ConversationOptionSheetFragment? = null
        SandboxChat.waitFor("option sheet") {
            // The sheet is looked up by its tag until its view exists, so the test does not read a
            // sheet that is still being added.
            sheet = controller.get().supportFragmentManager
                .findFragmentByTag("ConversationOptionSheetFragment") as? ConversationOptionSheetFragment
            sheet?.view != null
        }
        val root = sheet!!.requireView()
        assertEquals("Presets", root.findViewById<TextView>(R.id.conversation_option_sheet_title).text.toString())
        val rv = root.findViewById<RecyclerView>(R.id.conversation_option_sheet_rv)
        // The measure and layout pass binds the rows. Only after it do view holders exist for each
        // position.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, 1920)
        // The retired option is not offered.
        val rows = (0 until rv.adapter!!.itemCount).map {
            rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.item_conversation_option_name)
        }
        // Three options were seeded, but only the two with available set to true appear, in
        // catalog order.
        assertEquals(listOf("Daily report", "Weekly review"), rows.map { it.text.toString() })

        (rows[1].parent as View).let { row -> generateSequence(row) { it.parent as? View }.first { it.hasOnClickListeners() } }
            .performClick()
        // The click went to the first ancestor of the name view that has a click listener. After
        // it, the sheet must be removed and the home label must show the picked option.
        SandboxChat.waitFor("sheet closed") { sheet?.isAdded != true }
        assertEquals("Weekly review", label()?.text.toString())
        assertTrue(label()!!.isShown)

        val prompt = "review the weekly orders"
        home.requireView().findViewById<ComposeBar>(R.id.accio_work_compose_bar)!!.apply { setText(prompt); submit() }
        var route: Intent? = null
        SandboxChat.waitFor("chat opened") {
            // Started activities are drained one at a time until the chat activity's intent
            // appears. Any other starts queued before it are skipped.
            route = generateSequence { shadowOf(controller.get()).nextStartedActivity }
                .firstOrNull { it.component?.className == AIChatActivity::class.java.name }
            route != null
        }
        // The picked option travels as the conversationOptionId query parameter of the chat route.
        assertEquals("weekly", route!!.data!!.getQueryParameter("conversationOptionId"))
        val chat = Robolectric.buildActivity(AIChatActivity::class.java, route).setup().get()
        // awaitAnswer waits for the reply to the prompt before the conversation recorded by the
        // gateway is read.
        SandboxChat.awaitAnswer(chat, prompt)
        assertEquals("weekly", SandboxChat.agents.conversation(chat.viewModel.getConversationId())!!.getString("conversationOptionId"))
    }
}
