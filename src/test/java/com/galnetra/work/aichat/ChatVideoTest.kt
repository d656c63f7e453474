package com.galnetra.work.aichat

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.sdk.android.mediaplayer.videoview.DoveVideoView
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.markdown.items.video.MarkdownVideoViewHolder
import com.galnetra.work.aichat.components.markdown.items.video.WorkVideoFullScreenActivity
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J063: an answer with a video link shows the video row in the chat; a tap plays it full screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ChatVideoTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startGateway() = SandboxChat.start()

        @AfterClass @JvmStatic
        fun stopGateway() = SandboxChat.stop()
    }

    @After
    fun signOut() = SandboxChat.signOut()

    @Test
    fun answeredVideoPlaysFullScreen() {
        val url = "https://video.example.test/clips/demo.mp4"
        // the stand-in agent answers with the prompt, so its answer carries the link
        val chat = SandboxChat.openChatOnSandbox("7901", "here is the demo [demo clip]($url)")
        val list = chat.findViewById<RecyclerView>(R.id.rv_messages)!!
        var row: MarkdownVideoViewHolder? = null
        SandboxChat.waitFor("video row") {
            row = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }
                .filterIsInstance<MarkdownVideoViewHolder>().firstOrNull()
            row != null
        }
        assertEquals(url, row!!.model!!.videoUrl)
        // the answer's text keeps the link's words above the row
        assertTrue(SandboxChat.texts(list).toString(), SandboxChat.texts(list).count { it.contains("here is the demo") } >= 2)

        row!!.itemView.performClick()
        val started = shadowOf(chat).nextStartedActivity
        assertEquals(WorkVideoFullScreenActivity::class.java.name, started.component!!.className)
        assertEquals(url, started.getStringExtra("extra_video_url"))
        val page = Robolectric.buildActivity(WorkVideoFullScreenActivity::class.java, started).setup()
        val root = page.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val player = (root.getChildAt(0) as ViewGroup).getChildAt(0) as DoveVideoView
        // the player looks the video up off the main thread, then plays it
        SandboxChat.waitFor("player playing") { player.isPlaying }
        page.pause()
        assertFalse(player.isPlaying)
        page.destroy()
    }
}
