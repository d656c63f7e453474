package com.galnetra.work.aichat.filepreview

import android.app.Activity
import android.os.Looper
import com.galnetra.work.aichat.model.ItemContext
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.ChatLinkAction
import unnamed.MarkdownLinkHandler

/** J060: a file link in an agent's answer opens the in-app file preview for that conversation's workspace file. */
@RunWith(RobolectricTestRunner::class)
class FileLinkPreviewTest {
    @Test
    fun workspaceFileLinkOpensThePreview() {
        val chat = Robolectric.buildActivity(Activity::class.java).setup().get()
        val answer = ItemContext(requestId = "r1", conversationId = "CID-1")

        val action = MarkdownLinkHandler.parseLink("file:///home/agent/ws/out/report.pdf", answer, RcLinkType.VPS, "/home/agent/ws")
        MarkdownLinkHandler.handleAction(chat, action)

        val started = shadowOf(chat).nextStartedActivity
        assertEquals(FilePreviewActivity::class.java.name, started.component!!.className)
        assertEquals("CID-1", started.getStringExtra("conversationId"))
        assertEquals("/home/agent/ws" to "out/report.pdf", started.getStringExtra("root") to started.getStringExtra("path"))
        val preview = Robolectric.buildActivity(FilePreviewActivity::class.java, started).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(preview.isFinishing)
        // An html page on the agent's web host is not opened in the app.
        assertTrue(MarkdownLinkHandler.parseLink("https://x.example/ai_website/a.html", answer, RcLinkType.VPS, "/home/agent/ws") is ChatLinkAction.Unsupported)
    }
}
