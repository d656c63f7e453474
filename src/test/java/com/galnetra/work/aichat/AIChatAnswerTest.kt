package com.galnetra.work.aichat

import com.galnetra.android.app.R
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galnetra.work.widget.ComposeBar
import java.time.Duration
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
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
        // the follow-up's round is brought to the top of the list, the first exchange above it out of view
        val list = chat.findViewById<ViewGroup>(R.id.rv_messages)!!
        val shown = SandboxChat.texts(list)
        assertTrue(shown.toString(), shown.first() == "and ten matching saucers" && shown.none { it.contains("ceramic mugs") })

        // J055: the user's own first message, dragged back into view and long-pressed: its menu's retry sends it again
        dragDown(list)
        val back = SandboxChat.texts(list)
        assertTrue(back.toString(), back.indexOf("find me ten ceramic mugs") in 0 until back.indexOf("and ten matching saucers"))
        list.findViewById<View>(R.id.ll_user_query_bubble)!!.performLongClick()
        val menu = shadowOf(chat.application).latestPopupWindow.contentView as ViewGroup
        (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.first { it.text.toString() == chat.getString(R.string.work_retry) }.performClick()
        // and it is answered again in a round of its own, brought to the top below the follow-up's
        SandboxChat.waitFor("the retried prompt answered in " + SandboxChat.texts(list)) {
            SandboxChat.texts(list).let { now -> now.count { it.contains("find me ten ceramic mugs") } >= 2 && now.none { it.contains("saucers") } }
        }
    }
}

/** A user's finger drawn down [list] by its height and let go: the list shows what is above, once it has settled. */
internal fun dragDown(list: View) {
    val x = list.width / 2f
    val t = SystemClock.uptimeMillis()
    list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 0f, 0))
    for (i in 1..10) list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, MotionEvent.ACTION_MOVE, x, list.height * i / 10f, 0))
    list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, list.height.toFloat(), 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}
