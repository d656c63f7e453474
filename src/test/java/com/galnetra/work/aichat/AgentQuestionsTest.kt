package com.galnetra.work.aichat

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.galnetra.android.app.R
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.store.RequestStore
import com.galnetra.work.session.AccioWorkServices
import com.galnetra.work.widget.ComposeBar
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import unnamed.SessionAnswerSubmitter
import unnamed.WsFrameDispatcher

/**
 * J059: the sandbox's agent asks before it runs a gated tool (permission card: allow / deny) and asks
 * the user a question through its ask_user tool (the panel in the composer's place); the answer goes on
 * with what the user gave.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AgentQuestionsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startGateway() = SandboxChat.start()

        @AfterClass @JvmStatic
        fun stopGateway() = SandboxChat.stop()
    }

    @After
    fun signOut() = SandboxChat.signOut()

    @Test
    fun approvedToolCallAndAnsweredQuestionLetTheAnswerGoOn() {
        // the agent calls the tools the prompt names, in order: the shell (with leave), then ask_user
        val prompt = "use bash to count the mug orders, then ask_user which colour they should be"
        val chat = SandboxChat.openChatOnSandbox("7401", prompt)
        val list = chat.findViewById<ViewGroup>(R.id.rv_messages)!!
        val card = chat.findViewById<ViewGroup>(R.id.fl_permission_card)!!
        // the card asks leave for the shell tool; nothing is answered while the agent waits for it
        SandboxChat.waitFor("permission card") { card.isShown }
        val allow = card.findViewById<View>(R.id.btn_allow)!!
        assertTrue(allow.isShown)
        assertTrue(SandboxChat.texts(card).toString(), card.findViewById<TextView>(R.id.tv_tool_chip)!!.text == "SHELL")
        assertTrue(SandboxChat.texts(list).count { it.contains(prompt) } < 2)
        allow.performClick()

        // approved, the agent goes on to its question: the panel takes the compose bar's place
        val panel = chat.findViewById<ViewGroup>(R.id.ask_user_float_panel)!!
        SandboxChat.waitFor("ask-user panel") { panel.isShown && SandboxChat.texts(panel).any { it.contains(prompt) } }
        assertFalse(card.isShown)
        assertFalse(chat.findViewById<View>(R.id.compose_bar)!!.isShown)
        // Skip and Send are two buttons apart, a finger high, and the panel keeps the chat's margin
        val skip = panel.findViewById<View>(R.id.btn_prev)!!
        val send = panel.findViewById<View>(R.id.btn_submit)!!
        assertTrue("skip ${skip.right} send ${send.left} ${send.height} panel ${panel.left}", skip.isShown &&
            skip.right < send.left && send.height >= 40 * chat.resources.displayMetrics.density && panel.left > 0)
        panel.findViewById<EditText>(R.id.et_reply)!!.setText("cobalt blue")
        panel.findViewById<View>(R.id.btn_submit)!!.performClick()

        SandboxChat.waitFor("answer with the reply in " + SandboxChat.texts(list)) {
            SandboxChat.texts(list).any { it.contains("You answered: cobalt blue") }
        }
        SandboxChat.waitFor("panel gone") { !panel.isShown }
        assertTrue(SandboxChat.texts(list).count { it.contains(prompt) } >= 2)
    }

    /** J059: the question asked on a typed prompt gets its panel, and the list then settles (no relayout on every frame). */
    @Test
    fun askUserPanelForATypedPromptLetsTheListSettle() {
        val chat = SandboxChat.openChatOnSandbox("7403", "hello there")
        SandboxChat.awaitAnswer(chat, "hello there")
        val prompt = "ask_user which colour the mugs should be"
        val compose = chat.findViewById<ComposeBar>(R.id.compose_bar)!!
        compose.setText(prompt)
        compose.submit()
        val panel = chat.findViewById<ViewGroup>(R.id.ask_user_float_panel)!!
        SandboxChat.waitFor("ask-user panel") { panel.isShown && SandboxChat.texts(panel).any { it.contains(prompt) } }
        // a list that scrolled to its end on each of its layouts would ask for the next frame forever
        SandboxChat.settle()
    }

    /** J059: a question the user dismisses goes back to the agent as skipped, and the answer goes on. */
    @Test
    fun dismissedQuestionGoesBackAsSkipped() {
        val prompt = "ask_user which colour the mugs should be"
        val chat = SandboxChat.openChatOnSandbox("7404", prompt)
        val panel = chat.findViewById<ViewGroup>(R.id.ask_user_float_panel)!!
        SandboxChat.waitFor("ask-user panel") { panel.isShown && SandboxChat.texts(panel).any { it.contains(prompt) } }
        val request = RequestStore.listForConversation(chat.viewModel.getConversationId()).single()
        assertTrue(SessionAnswerSubmitter(AccioWorkServices.sessionGateway).dismissRequest(request.requestId))

        val list = chat.findViewById<ViewGroup>(R.id.rv_messages)!!
        SandboxChat.waitFor("skipped answer in " + SandboxChat.texts(list)) {
            SandboxChat.texts(list).any { it.contains("The question was skipped.") }
        }
    }

    @Test
    fun taskBannerNamesTheRunningStepByItsDoingFormOnlyWhileTheReplyStreams() {
        val prompt = "use bash to count the mug orders"
        val chat = SandboxChat.openChatOnSandbox("7402", prompt)
        val card = chat.findViewById<ViewGroup>(R.id.fl_permission_card)!!
        SandboxChat.waitFor("permission card") { card.isShown }
        // the agent's task list (a task.sync frame) while its reply waits for leave: one step running
        WsFrameDispatcher(RcLinkType.VPS).handleTaskSync(JSONObject.parseObject("{\"conversationId\": \"" +
            chat.viewModel.getConversationId() + "\", \"tasks\": [{\"id\": \"t1\", \"subject\": \"Count the orders\"," +
            " \"status\": \"in_progress\", \"activeForm\": \"Counting the orders\"}]}"))
        val banner = chat.findViewById<ViewGroup>(R.id.task_banner)!!
        SandboxChat.waitFor("doing-form in " + SandboxChat.texts(banner)) { "Counting the orders  0/1" in SandboxChat.texts(banner) }
        card.findViewById<View>(R.id.btn_allow)!!.performClick()
        // the reply's end ends the streaming state: the step goes back to its plain name
        SandboxChat.awaitAnswer(chat, prompt)
        SandboxChat.waitFor("plain name in " + SandboxChat.texts(banner)) { "Count the orders  0/1" in SandboxChat.texts(banner) }
    }
}
