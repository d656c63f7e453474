/*
 * Drives a signed-in chat on the sandbox through two answer actions and checks what the work
 * gateway recorded for each. Every test first waits for a finished answer, then clicks buttons on
 * that answer's toolbar or in the chat's menu. The results are read back through the gateway-side
 * WorkApis. Those results are feedback entries in the order they were saved, and share snapshots
 * looked up by the id in each link.
 */
package com.galnetra.work.aichat

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.galnetra.android.app.R
import com.galnetra.work.aichat.feedback.MessageFeedbackDialog
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.gateway.WorkApis

/** What the user does with a streamed answer in the chat: rate it (J067), share it (J068). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ChatAnswerActionsTest {
    /**
     * One gateway serves the whole class; it is started before the first test and stopped after
     * the last.
     */
    companion object {
        lateinit var work: WorkApis

        @BeforeClass @JvmStatic
        fun startGateway() {
            SandboxChat.start()
            // the work APIs answered through an instance the test can read
            work = WorkApis(SandboxChat.gateway)
        }

        @AfterClass @JvmStatic
        fun stopGateway() = SandboxChat.stop()
    }

    /**
     * Runs before each test so this test's application is the one whose activities the toast
     * tracker follows; the like toast below depends on it.
     */
    @Before
    fun trackToasts() = SandboxChat.trackToasts()

    @After
    fun signOut() = SandboxChat.signOut()

    /**
     * Returns only once the prompt shows twice in the list and the reply has stopped running, so
     * toolbar clicks are not refused as a send in progress.
     */
    private fun answered(aliId: String, prompt: String): AIChatActivity {
        val chat = SandboxChat.openChatOnSandbox(aliId, prompt)
        SandboxChat.awaitAnswer(chat, prompt)
        return chat
    }

    /** The answer's toolbar button [id], once the finished round shows its toolbar. */
    private fun toolbarButton(chat: AIChatActivity, id: Int): View {
        val list = chat.findViewById<ViewGroup>(R.id.rv_messages)!!
        // The toolbar buttons appear only after the round finishes, so a lookup made too early
        // would find nothing.
        SandboxChat.waitFor("answer toolbar") { list.findViewById<View>(id)?.isShown == true }
        return list.findViewById(id)!!
    }

    @Test
    fun dislikedAnswerAsksWhatWasWrongAndSendsIt() {
        val chat = answered("7611", "which mug sizes do you stock")
        toolbarButton(chat, R.id.message_toolbar_dislike).performClick()

        // the dislike opens the feedback sheet; submit waits for a tag or a comment
        SandboxChat.waitFor("feedback dialog") { ShadowDialog.getLatestDialog() is MessageFeedbackDialog }
        val dialog = ShadowDialog.getLatestDialog() as MessageFeedbackDialog
        val submit = findText(dialog.window!!.decorView, chat.getString(R.string.work_submit))!!
        // Submit starts disabled. A comment of only spaces keeps it disabled, so the text must be
        // non-blank.
        assertFalse(submit.isEnabled)
        val comment = findEdit(dialog.window!!.decorView)!!
        comment.setText("   ")
        assertFalse(submit.isEnabled)
        comment.setText("the sizes are in inches, I asked for ml")
        assertTrue(submit.isEnabled)
        submit.performClick()
        // A successful submit dismisses the sheet.
        assertFalse(dialog.isShowing)

        // the gateway keeps it for the account, tied to the streamed answer
        SandboxChat.waitFor("feedback at the gateway") {
            work.feedbackOf("7611").any { it.getString("feedbackContent") == "the sizes are in inches, I asked for ml" }
        }
        // the dislike itself was saved first, as a bare rating
        assertEquals("dislike", work.feedbackOf("7611").first().getJSONObject("offendingMessage").getString("rating"))
        // The comment is the latest entry. Its message id carries the "msg-" prefix of the
        // streamed answer's message.
        val sent = work.feedbackOf("7611").last()
        assertTrue(sent.toString(), sent.getJSONObject("offendingMessage").getString("messageId").startsWith("msg-"))

        // a like instead, once saved, is thanked for with a toast
        toolbarButton(chat, R.id.message_toolbar_like).performClick()
        SandboxChat.waitFor("the liked toast") {
            // The toast is found by scanning every view the window manager holds for a system
            // message text equal to the liked string.
            Shadow.extract<ShadowWindowManagerImpl>(chat.windowManager).views
                .any { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == chat.getString(R.string.work_message_liked) }
        }
        assertEquals("like", work.feedbackOf("7611").last().getJSONObject("offendingMessage").getString("rating"))
    }

    @Test
    fun sharedConversationAndAnswerGetALink() {
        val prompt = "compare three mug suppliers"
        val chat = answered("7612", prompt)

        // the chat's menu: share the conversation
        chat.findViewById<View>(R.id.btn_nav_more)!!.performClick()
        val menu = shadowOf(chat.application).latestPopupWindow.contentView as ViewGroup
        (findText(menu, chat.getString(R.string.work_action_share_session))!!.parent as View).performClick()
        val conversationLink = awaitShareSheet(chat)

        // the answer's own share button: one round
        toolbarButton(chat, R.id.message_toolbar_share).performClick()
        val answerLink = awaitShareSheet(chat)

        // Sharing the conversation and sharing one answer must produce two different links.
        assertTrue(conversationLink != answerLink)
        for ((link, scope) in listOf(conversationLink to "full", answerLink to "single_turn")) {
            // Takes the path segment after "/s/" and stops at "?" or "/". For example,
            // ".../s/abc12?x=1" gives "abc12".
            val shareId = Regex("/s/([^?/]+)").find(link)!!.groupValues[1]
            val snapshot = work.share(shareId)!!.getJSONObject("snapshot")
            assertEquals(link, scope, snapshot.getString("scope"))
            // Both snapshots hold the prompt, because the conversation and the single round both
            // include it.
            assertTrue(snapshot.toString(), snapshot.toString().contains(prompt))
        }
    }

    /** The system share sheet the chat opens, with the link it got from the gateway. */
    private fun awaitShareSheet(chat: AIChatActivity): String {
        var started: Intent? = null
        // Polls until the activity records a started intent and keeps it. That intent is expected
        // to be a chooser that wraps the send intent.
        SandboxChat.waitFor("share sheet") { shadowOf(chat).nextStartedActivity?.also { started = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, started!!.action)
        @Suppress("DEPRECATION")
        val send = started!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        return send.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /**
     * Depth-first search that returns the first view whose text matches exactly, or null if none
     * does.
     */
    private fun findText(view: View, text: String): TextView? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun findEdit(view: View): EditText? {
        if (view is EditText) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findEdit(view.getChildAt(i))?.let { return it }
        return null
    }
}
