package com.galnetra.work.aichat

import com.galnetra.android.app.R
import com.galnetra.work.widget.ComposeBar
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
    }
}
