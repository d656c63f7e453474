package com.galnetra.work.aichat

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.tools.toolgroup.ThoughtProcessBottomSheet
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * J061: while the agent's turn runs (here: it waits for the user's leave to run bash), the answer's open process
 * segment opens the thought process, which lists the bash step (the tool step holding the command); allowed, the turn
 * goes on to its answer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ThoughtProcessTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startGateway() = SandboxChat.start()

        @AfterClass @JvmStatic
        fun stopGateway() = SandboxChat.stop()
    }

    @After
    fun signOut() = SandboxChat.signOut()

    private fun views(view: View, out: MutableList<View> = mutableListOf()): List<View> {
        out += view
        if (view is ViewGroup) for (i in 0 until view.childCount) views(view.getChildAt(i), out)
        return out
    }

    @Test
    fun toolStepsOpenFromTheProcessSegment() {
        val prompt = "use bash to count the mug orders"
        val chat = SandboxChat.openChatOnSandbox("7801", prompt)
        val list = chat.findViewById<ViewGroup>(R.id.rv_messages)!!
        val card = chat.findViewById<ViewGroup>(R.id.fl_permission_card)!!
        SandboxChat.waitFor("permission card") { card.isShown }
        // the turn waits for leave, so the reply still counts as running (the screen refuses a send meanwhile)
        assertTrue(chat.viewModel.isResponding())
        // the streaming round's open segment: its expand icon opens the thought process
        val expand = views(list).firstOrNull { it.isShown && it.contentDescription == chat.getString(R.string.work_thinking_process) }
        assertTrue("no open process segment in " + SandboxChat.texts(list), expand != null)
        expand!!.performClick()
        SandboxChat.waitFor("thought process sheet") { ShadowDialog.getLatestDialog() is ThoughtProcessBottomSheet && ShadowDialog.getLatestDialog().isShowing }
        val sheet = ShadowDialog.getLatestDialog()!!
        // the sheet lists the round's tool step: its title, and the bash command it ran in its (folded) body
        SandboxChat.waitFor("the tool step in the sheet") {
            SandboxChat.texts(sheet.window!!.decorView).contains("Using system tools…")
        }
        assertTrue("no bash command in the sheet's step",
            views(sheet.window!!.decorView).any { it is TextView && it.text.toString() == prompt })
        sheet.dismiss()
        card.findViewById<View>(R.id.btn_allow)!!.performClick()
        // the turn runs to its end (no reply left streaming for the next test)
        SandboxChat.waitFor("the turn's end") {
            chat.viewModel.isBusy.value == false && !chat.viewModel.isResponding() && !card.isShown
        }
        SandboxChat.awaitAnswer(chat, prompt)
    }
}
