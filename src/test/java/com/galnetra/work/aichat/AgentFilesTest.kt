package com.galnetra.work.aichat

import android.alibaba.image.sdk.pojo.CacheFile
import android.alibaba.support.base.activity.toolbox.ActivityGalleryBrowserExt
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.markdown.items.text.MarkdownTextView
import com.galnetra.work.aichat.components.artifacts.ArtifactsPanelDialog
import com.galnetra.work.aichat.filepreview.FilePreviewActivity
import com.galnetra.work.widget.ComposeBar
import org.junit.After
import org.junit.Before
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.gateway.WorkspaceRc
import unnamed.WsUrlBuilder

/**
 * J060: the sandbox's agent writes a file (apply_patch, with the user's leave) and links it in its answer; tapping
 * the link opens the file preview, which reads the file from the sandbox workspace and shows its content. A link to
 * a file the workspace does not hold shows the download failure and offers the download again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AgentFilesTest {
    companion object {
        /** The app's workspace client reads from the site host; the setting points it at the loopback workspace. */
        @BeforeClass @JvmStatic
        fun startGateway() {
            SandboxChat.start()
            WsUrlBuilder.siteBaseUrlSetting = SandboxChat.agents.workspace().baseUrl()
        }

        @AfterClass @JvmStatic
        fun stopGateway() {
            WsUrlBuilder.siteBaseUrlSetting = null
            SandboxChat.stop()
        }
    }

    @Before
    fun trackToasts() = SandboxChat.trackToasts()

    @After
    fun signOut() = SandboxChat.signOut()

    @Test
    fun fileTheAgentWroteOpensInThePreview() {
        val chat = SandboxChat.openChatOnSandbox("8001", "plan the mug launch")
        SandboxChat.awaitAnswer(chat, "plan the mug launch")
        // the follow-up asks the agent to write the plan down; its file tool runs with the user's leave
        val compose = chat.findViewById<ComposeBar>(R.id.compose_bar)!!
        compose.setText("use apply_patch to write notes/plan.md: Ship the mugs on Friday")
        compose.submit()
        val card = chat.findViewById<ViewGroup>(R.id.fl_permission_card)!!
        SandboxChat.waitFor("permission card") { card.isShown }
        card.findViewById<View>(R.id.btn_allow)!!.performClick()

        val list = chat.findViewById<ViewGroup>(R.id.rv_messages)!!
        val link = awaitLink(list, "plan.md")
        val started = tap(chat, link)
        assertEquals(WorkspaceRc.WORKSPACE_ROOT + "/notes" to "plan.md", started.getStringExtra("root") to started.getStringExtra("path"))
        val preview = Robolectric.buildActivity(FilePreviewActivity::class.java, started).setup().get()
        assertEquals("plan.md", preview.findViewById<TextView>(R.id.tvFileName)!!.text.toString())
        val content = preview.findViewById<ViewGroup>(R.id.previewContainer)!!
        SandboxChat.waitFor("the file's text in " + SandboxChat.texts(preview.window.decorView)) {
            content.isShown && SandboxChat.texts(content).any { it.contains("Ship the mugs on Friday") }
        }

        // the answer's files card lists it too; its row opens the same file's preview
        var fileRow: View? = null
        SandboxChat.waitFor("plan.md in the answer's files card " + SandboxChat.texts(list)) {
            fileRow = list.findViewById<View>(R.id.artifact_file_row_1)?.takeIf { it.isShown }
            fileRow?.findViewById<TextView>(R.id.artifact_file_name)?.text?.toString() == "plan.md"
        }
        fileRow!!.performClick()
        val fromCard = awaitStarted(chat)
        assertEquals(WorkspaceRc.WORKSPACE_ROOT + "/notes" to "plan.md", fromCard.getStringExtra("root") to fromCard.getStringExtra("path"))

        // the chat's menu: the conversation's files (from the apply_patch result) list it and open the same file
        chat.findViewById<View>(R.id.btn_nav_more)!!.performClick()
        val menu = shadowOf(chat.application).latestPopupWindow.contentView as ViewGroup
        (findText(menu, chat.getString(R.string.work_artifacts_panel_title))!!.parent as View).performClick()
        val panel = ShadowDialog.getLatestDialog() as ArtifactsPanelDialog
        var row: View? = null
        SandboxChat.waitFor("plan.md in the artifacts panel " + SandboxChat.texts(panel.window!!.decorView)) {
            row = findText(panel.window!!.decorView, "plan.md")?.parent as View?
            row != null
        }
        row!!.performClick()
        val again = awaitStarted(chat)
        assertEquals(WorkspaceRc.WORKSPACE_ROOT + "/notes" to "plan.md", again.getStringExtra("root") to again.getStringExtra("path"))
        val fromPanel = Robolectric.buildActivity(FilePreviewActivity::class.java, again).setup().get()
        val shown = fromPanel.findViewById<ViewGroup>(R.id.previewContainer)!!
        SandboxChat.waitFor("the file's text from the panel") {
            shown.isShown && SandboxChat.texts(shown).any { it.contains("Ship the mugs on Friday") }
        }
    }

    private fun findText(view: View, text: String): TextView? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    @Test
    fun linkToAFileNotInTheWorkspaceShowsTheFailure() {
        val prompt = "the old plan is in [old-plan.md](file://${WorkspaceRc.WORKSPACE_ROOT}/notes/old-plan.md)"
        val chat = SandboxChat.openChatOnSandbox("8001", prompt)
        val list = chat.findViewById<ViewGroup>(R.id.rv_messages)!!
        val started = tap(chat, awaitLink(list, "old-plan.md"))
        val preview = Robolectric.buildActivity(FilePreviewActivity::class.java, started).setup().get()
        val download = preview.findViewById<TextView>(R.id.btnDownload)!!
        SandboxChat.waitFor("the failure toast") { toastShown(preview, preview.getString(R.string.work_file_download_failed)) }
        // nothing is shown; the page offers the download again
        assertFalse(preview.findViewById<View>(R.id.previewContainer)!!.isShown)
        assertEquals(preview.getString(R.string.work_file_download), download.text.toString())
        assertTrue(download.isShown && download.isEnabled)
    }

    @Test
    fun imageTheAgentWroteOpensInTheGallery() {
        val chat = SandboxChat.openChatOnSandbox("8001", "use apply_patch to write shots/mug.png: a mug on a desk")
        val card = chat.findViewById<ViewGroup>(R.id.fl_permission_card)!!
        SandboxChat.waitFor("permission card") { card.isShown }
        card.findViewById<View>(R.id.btn_allow)!!.performClick()
        // the answer's files card shows the image as a thumbnail; a tap opens the gallery at it
        val list = chat.findViewById<ViewGroup>(R.id.rv_messages)!!
        // the tile is taken once the reply has ended: the list binds the answer's rows again until then
        SandboxChat.waitFor("end of the reply") { SandboxChat.replyShown(chat) }
        var tile: View? = null
        SandboxChat.waitFor("mug.png's thumbnail in the answer's files card " + SandboxChat.texts(list)) {
            tile = list.findViewById<ViewGroup>(R.id.artifact_images)?.takeIf { it.isShown }?.getChildAt(0)
            tile != null
        }
        tile!!.performClick()
        val gallery = awaitStarted(chat, ActivityGalleryBrowserExt::class.java)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val images = gallery.getSerializableExtra("CacheFileList") as List<CacheFile>
        assertEquals(listOf("a mug on a desk"), images.map { java.io.File(it.localPath).readText() })
    }

    /** Waits for the answer row's link named [name]. */
    private fun awaitLink(list: ViewGroup, name: String): MarkdownTextView {
        var found: MarkdownTextView? = null
        SandboxChat.waitFor("a link '$name' in " + SandboxChat.texts(list)) {
            found = markdownViews(list).firstOrNull { view -> linkSpan(view, name) != null }
            found != null
        }
        return found!!
    }

    /**
     * A tap on the link (MarkdownTextView.onTouchEvent hands a URLSpan's url to its listener, else clicks the span);
     * returns the intent the chat started for the file preview.
     */
    private fun tap(activity: AIChatActivity, view: MarkdownTextView): android.content.Intent {
        val span = (view.text as Spanned).getSpans(0, view.text.length, ClickableSpan::class.java).first()
        if (span is URLSpan) view.onLinkClickListener!!.invoke(view, span.url) else span.onClick(view)
        return awaitStarted(activity)
    }

    /** The intent the chat started for [page] (the file preview unless given). */
    private fun awaitStarted(activity: AIChatActivity, page: Class<*> = FilePreviewActivity::class.java): android.content.Intent {
        val chat = shadowOf(activity)
        var started: android.content.Intent? = null
        SandboxChat.waitFor("${page.simpleName} started") {
            generateSequence { chat.nextStartedActivity }.firstOrNull { it.component?.className == page.name }
                ?.let { started = it }
            started != null
        }
        return started!!
    }

    private fun linkSpan(view: MarkdownTextView, name: String): ClickableSpan? {
        val text = view.text as? Spanned ?: return null
        return text.getSpans(0, text.length, ClickableSpan::class.java).firstOrNull {
            text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() == name
        }
    }

    private fun markdownViews(view: View, out: MutableList<MarkdownTextView> = mutableListOf()): List<MarkdownTextView> {
        if (view is MarkdownTextView && view.isShown) out += view
        if (view is ViewGroup) for (i in 0 until view.childCount) markdownViews(view.getChildAt(i), out)
        return out
    }

    /** The text of the app's toast (AccioDPLToast draws it in the activity's window) while it shows. */
    private fun toastShown(activity: android.app.Activity, text: String): Boolean =
        Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager)
            .views.any { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == text }
}
