package com.galnetra.work.aichat

import com.galnetra.android.app.R
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galnetra.work.widget.ComposeBar
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J055: a task handed to the chat opened from its route is answered by the cloud sandbox's agent, streamed into the list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AIChatAnswerTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startGateway() = SandboxChat.start()

        @AfterClass @JvmStatic
        fun stopGateway() = SandboxChat.stop()
    }

    @After
    fun signOut() = SandboxChat.signOut()

    @Test
    fun typedPromptIsAnsweredInTheList() {
        // the home hands the typed task to the chat as its first turn
        val chat = SandboxChat.openChatOnSandbox("7201", "find me ten ceramic mugs")
        SandboxChat.awaitAnswer(chat, "find me ten ceramic mugs")
        // a follow-up typed into the same chat's compose bar
        val compose = chat.findViewById<ComposeBar>(R.id.compose_bar)!!
        compose.setText("and ten matching saucers")
        compose.submit()
        // the compose bar takes it once the first answer is in (it had stayed in its streaming state): the chat sends it and clears the draft
        SandboxChat.waitFor("follow-up taken, draft '${compose.buildFinalQuery()}'") { compose.buildFinalQuery().isEmpty() }
        // and its answer comes into the same list
        SandboxChat.awaitAnswer(chat, "and ten matching saucers")

        // J055: the user's own message, long-pressed: its menu's retry sends it again and it is answered again
        val list = chat.findViewById<ViewGroup>(R.id.rv_messages)!!
        list.findViewById<View>(R.id.ll_user_query_bubble)!!.performLongClick()
        val menu = shadowOf(chat.application).latestPopupWindow.contentView as ViewGroup
        (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.first { it.text.toString() == chat.getString(R.string.work_retry) }.performClick()
        SandboxChat.waitFor("the retried prompt answered in " + SandboxChat.texts(list)) {
            SandboxChat.texts(list).count { it.contains("find me ten ceramic mugs") } >= 4
        }
    }
}
