package com.galnetra.work.aichat

import android.view.ViewGroup
import com.galnetra.android.app.R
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

    private fun awaitAnswer(chat: AIChatActivity, prompt: String) {
        // the stand-in agent streams the prompt back as its answer, after the user's own row
        val list = chat.findViewById<ViewGroup>(R.id.rv_messages)!!
        SandboxChat.waitFor("answer to '$prompt' in " + SandboxChat.texts(list)) {
            SandboxChat.texts(list).count { it.contains(prompt) } >= 2
        }
    }

    @Test
    fun typedPromptIsAnsweredInTheList() {
        // the home hands the typed task to the chat as its first turn
        val chat = SandboxChat.openChatOnSandbox("7201", "find me ten ceramic mugs")
        awaitAnswer(chat, "find me ten ceramic mugs")
    }
}
