package com.galnetra.work.aichat.components.markdown.items.video

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import com.alibaba.sdk.android.mediaplayer.videoview.DoveVideoView
import com.galnetra.work.aichat.model.ItemContext
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.MarkdownLinkHandler

/** J063: a video link in an agent's answer opens the full-screen player, which plays it and stops when the page closes. */
@RunWith(RobolectricTestRunner::class)
class WorkVideoFullScreenTest {
    @Test
    fun videoLinkPlaysFullScreen() {
        val chat = Robolectric.buildActivity(Activity::class.java).setup().get()
        val answer = ItemContext(requestId = "r1", conversationId = "CID-9")
        val url = "https://video.example.test/clips/demo.mp4"

        MarkdownLinkHandler.handleAction(chat, MarkdownLinkHandler.parseLink(url, answer, RcLinkType.VPS, null))

        val started = shadowOf(chat).nextStartedActivity
        assertEquals(WorkVideoFullScreenActivity::class.java.name, started.component!!.className)
        val page = Robolectric.buildActivity(WorkVideoFullScreenActivity::class.java, started).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val root = page.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val player = (root.getChildAt(0) as ViewGroup).getChildAt(0) as DoveVideoView
        assertTrue(player.isPlaying)
        page.pause()
        assertTrue(!player.isPlaying)
    }
}
