/*
 * Shows an in-app preview of one file from a chat conversation, then offers download, share,
 * open-with-another-app and "show path" actions around it. onCreate reads the file identity from
 * the Intent extras and first asks FileDownloadRecordStore for an earlier download. With no record
 * it calls preparePreview, which goes through the view model and either receives bytes or a URL
 * that performPcDownload fetches. Both paths end in saveAndRender, which writes the file, records
 * it and calls renderLocalFile. renderLocalFile picks a WebDoc, native PDF, WebView, markdown or
 * code renderer by file type. Fields hold shared state: the current hosts, renderGeneration, and
 * the requestStarted and shareInFlight flags that stop duplicate prepares and shares.
 */
package com.galnetra.work.aichat.filepreview

import android.alibaba.support.base.activity.ParentBaseActivity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.markdown.items.codeblock.MarkdownCodeBlockView
import com.galnetra.work.aichat.components.markdown.items.table.MdTableItem
import com.galnetra.work.aichat.components.markdown.items.table.MdTableLayout
import com.galnetra.work.aichat.components.markdown.items.text.MarkdownTextView
import com.galnetra.work.aichat.filepreview.pdf.NativePdfPreviewHost
import com.galnetra.work.aichat.filepreview.web.WebDocPreviewHost
import com.galnetra.work.aichat.filepreview.web.WebDocPreviewKind
import com.galnetra.work.aichat.sourcing.chat.AccioWorkSourcingChatCoordinator
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.workspace.PreparedPreview
import com.galnetra.work.sdk.aichat.share.ShareService
import com.galnetra.work.sdk.aichat.share.ShareSnapshotBuilder
import com.galnetra.work.widget.ComposeAttachmentItem
import com.galnetra.work.widget.ComposeAttachmentUploader
import com.alibaba.intl.android.material.bar.ImmersionBar

import java.io.File
import java.util.Locale
import java.util.UUID

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import unnamed.ChatLinkAction
import unnamed.CodeBlockChatItem
import unnamed.AccioDPLToast
import unnamed.Analytics
import unnamed.ConversationStateStore
import unnamed.FilePathUtil
import unnamed.FilePreviewInput
import unnamed.FileTypeRegistry
import unnamed.GalleryLauncher
import unnamed.MarkdownLinkHandler
import unnamed.MarkdownParser
import unnamed.MarkdownTextItem
import unnamed.PageOpener
import com.galnetra.work.sdk.aichat.share.ShareCreateOptions
import unnamed.TableBorderDrawable
import unnamed.ThemeUtils
import unnamed.UtTrackManager
import unnamed.dpToPx

class FilePreviewActivity : ParentBaseActivity() {

    companion object {
        private const val TAG = "AccioWork-FilePreviewActivity"
        private const val EXTRA_CONVERSATION_ID = "conversationId"
        private const val EXTRA_FILE_NAME = "fileName"
        private const val EXTRA_REQUEST_ID = "requestId"
        private const val EXTRA_DOWNLOAD_URL = "downloadUrl"
        private const val EXTRA_LINK_TYPE = "linkType"
        private const val EXTRA_ROOT = "root"
        private const val EXTRA_PATH = "path"
        /**
         * Upper size limit for reading text, markdown and mermaid files into memory: 2 × 1024 ×
         * 1024 = 2,097,152 bytes. readPreviewText returns null above it, so the caller shows the
         * unsupported page.
         */
        private const val MAX_TEXT_PREVIEW_BYTES = 2L * 1024L * 1024L
        /**
         * Popup menu width in dp. showOptionsPopup uses it both as the window width and to work
         * out the left shift that right-aligns the menu with its anchor.
         */
        private const val MENU_WIDTH_DP = 232
        /** NativePdfPreviewHost 的 renderer 标签。 */
        private const val RENDERER_NATIVE_PDF = "native-pdf"

        /**
         * Builds the launch Intent, putting every argument into an extra under the keys above,
         * which onCreate reads back. The link type is stored as a string through formatLinkType,
         * so parseLinkType can read it back. root and path default to empty, which leaves onCreate
         * and preparePreview to work them out.
         */
        fun buildIntent(
            context: Context,
            conversationId: String,
            fileName: String,
            requestId: String,
            downloadUrl: String? = null,
            linkType: RcLinkType = RcLinkType.PC,
            root: String = "",
            path: String = ""
        ): Intent {
            // downloadUrl may be null. onCreate turns a null or blank extra into a null field, and
            // that sends onDownloadClicked down the prepare path instead of a direct download.
            return Intent(context, FilePreviewActivity::class.java).apply {
                putExtra(EXTRA_CONVERSATION_ID, conversationId)
                putExtra(EXTRA_FILE_NAME, fileName)
                putExtra(EXTRA_REQUEST_ID, requestId)
                putExtra(EXTRA_DOWNLOAD_URL, downloadUrl)
                putExtra(EXTRA_LINK_TYPE, linkType.formatLinkType())
                putExtra(EXTRA_ROOT, root)
                putExtra(EXTRA_PATH, path)
            }
        }

        /**
         * Case-insensitive and lenient. "VPS", "vps" and "Cloud" all give RcLinkType.VPS; null, ""
         * or any other text gives PC. onCreate therefore checks separately whether the extra was
         * present before trusting this result.
         */
        fun parseLinkType(value: String?): RcLinkType {
            return when (value?.lowercase(Locale.ROOT)) {
                "vps", "cloud" -> RcLinkType.VPS
                else -> RcLinkType.PC
            }
        }

        /**
         * Inverse of parseLinkType for the two enum values, so a round trip through buildIntent
         * keeps the link type.
         */
        fun RcLinkType.formatLinkType(): String {
            return when (this) {
                RcLinkType.VPS -> "vps"
                RcLinkType.PC -> "pc"
            }
        }
    }

    /**
     * Lazily created so the ViewModelProvider lookup happens after the activity is attached. The
     * first use is in preparePreview or performPcDownload, both after onCreate.
     */
    private val viewModel: FilePreviewViewModel by lazy {
        ViewModelProvider(this).get(FilePreviewViewModel::class.java)
    }

    /**
     * Identity of the previewed file, filled from the Intent in onCreate. preparePreview may
     * rewrite root, path and fileName once a VPS workspace root is fetched.
     */
    private var conversationId = ""
    private var requestId = ""
    private var fileName = ""
    /**
     * Null means no direct download link is known. It is then filled from a stored record or from
     * a PreparedPreview.Url result, and onDownloadClicked uses it to choose between downloading
     * and preparing again.
     */
    private var downloadUrl: String? = null
    /**
     * The saved copy of the file on disk. Share, the options menu and the download button only act
     * when it is non-null and still exists.
     */
    private var localFile: File? = null
    private var linkType: RcLinkType = RcLinkType.PC
    private var root = ""
    private var path = ""
    /**
     * True while a share upload is running. setShareLoading sets and clears it, and onShareClicked
     * returns early while it is set, so repeated taps do not start parallel shares.
     */
    private var shareInFlight = false
    /**
     * Guards preparePreview against running twice. It stays true after a successful prepare and is
     * reset by handleDownloadFailure, by the PC-disconnected branch and by onDownloadClicked
     * before a retry.
     */
    private var requestStarted = false
    /**
     * Elapsed-realtime stamp set by trackFilePrepareStart. prepareCost reports "0" while it is
     * still 0.
     */
    private var prepareStartAt = 0L

    private lateinit var ivFileTypeIcon: ImageView
    private lateinit var tvFileName: TextView
    private lateinit var tvActionFileName: TextView
    private lateinit var fileActionPanel: LinearLayout
    private lateinit var tvStatus: TextView
    private lateinit var btnDownload: Button
    private lateinit var btnMore: ImageButton
    private lateinit var btnShare: ImageButton
    private lateinit var shareSlot: FrameLayout
    private lateinit var shareProgress: ProgressBar
    private lateinit var previewContainer: FrameLayout
    private var webView: WebView? = null
    /** WebDoc 渲染宿主，activity 持有以便销毁时 runDestroyNow。 */
    private var webDocHost: WebDocPreviewHost.ViewHandle? = null
    /** 原生 PDF 渲染宿主，activity 持有以便销毁时 release。 */
    private var pdfHost: NativePdfPreviewHost.Host? = null
    /**
     * WebDoc preflight 代际：每次新渲染自增，preflight 完成时比对。onDestroy +1 永久作废。
     */
    internal var renderGeneration: Int = 0
    /**
     * Set while an authorization check for an IM link is pending, so a second tap during that
     * check is consumed without starting another check.
     */
    private var htmlChatOpening = false

    /**
     * Views must be bound before any show* call, because those methods change visibility on the
     * lateinit fields. The early returns leave the screen either in the error state or rendering a
     * cached file.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_preview)
        setupSystemBars()

        // Missing extras become empty strings rather than null. The blank check further down then
        // catches a missing conversation or file name.
        conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID).orEmpty()
        requestId = intent.getStringExtra(EXTRA_REQUEST_ID).orEmpty()
        fileName = intent.getStringExtra(EXTRA_FILE_NAME).orEmpty()
        downloadUrl = intent.getStringExtra(EXTRA_DOWNLOAD_URL).orEmpty()
            .takeIf { !it.isNullOrBlank() }
        root = intent.getStringExtra(EXTRA_ROOT).orEmpty()
        path = intent.getStringExtra(EXTRA_PATH).orEmpty()
        // Link type priority: an explicit non-blank extra first, then the value last stored for
        // this conversation, then PC. Example: an extra of "" skips parseLinkType's PC default and
        // falls through to ConversationStateStore.
        linkType = parseLinkType(intent.getStringExtra(EXTRA_LINK_TYPE))
            .takeIf { intent.getStringExtra(EXTRA_LINK_TYPE)?.isNullOrBlank() == false }
            ?: ConversationStateStore.getLinkType(conversationId)
            ?: RcLinkType.PC
        // Stores the resolved link type back, so later screens of the same conversation without a
        // link-type extra get the same value.
        if (conversationId.isNotBlank()) {
            ConversationStateStore.setLinkType(conversationId, linkType)
        }
        // fileName is replaced with the combined path here. Every later lookup, record key,
        // extension check and tracking call uses this combined value rather than the raw extra.
        fileName = FilePathUtil.buildFullPath(fileName, root, path)

        bindViews()
        // The header shows only the base name, while the icon is chosen from the full name's
        // extension.
        val displayName = FileDownloadRecordStore.extractBaseName(fileName)
        tvFileName.text = displayName
        tvActionFileName.text = displayName
        ivFileTypeIcon.setImageDrawable(null)
        ivFileTypeIcon.setBackgroundResource(fileIconFor(fileName))

        UtTrackManager.trackExposure(
            ":::accio_message.file_preview_exp",
            fileTrackParams()
        )

        // Without a conversation id or file name there is nothing to fetch, so the error is shown
        // without a retry button.
        if (conversationId.isBlank() || fileName.isBlank()) {
            showError(getString(R.string.work_file_preview_not_ready), canRetry = false)
            return
        }

        // A non-null record is treated as an earlier download. The stored local file is rendered
        // directly and the stored URL is kept for a later retry, which skips the network entirely.
        val record = FileDownloadRecordStore.touchRecord(this, conversationId, fileName)
        if (record != null) {
            val file = record.resolvedLocalFile(this)
            localFile = file
            downloadUrl = record.downloadUrl.takeIf { it.isNotBlank() }
            showDownloaded(file)
            renderLocalFile(file)
            return
        }

        // Shows the disabled "downloading" button before the async prepare starts.
        showDownloading()
        preparePreview()
    }

    /**
     * Bumping renderGeneration first makes any preflight still in flight drop its result when it
     * resumes. The hosts and WebView are then torn down before super.onDestroy.
     */
    override fun onDestroy() {
        renderGeneration++
        webDocHost?.runDestroyNow()
        webDocHost = null
        webView?.destroy()
        webView = null
        pdfHost?.release()
        pdfHost = null
        super.onDestroy()
    }

    /**
     * Captures the layout's own top padding once, so each inset dispatch sets padding to base plus
     * status bar height. Example: base 8px and a 24px status bar give 32px every time, instead of
     * growing on each call.
     */
    private fun applyStatusBarInsets() {
        val root = findViewById<View>(R.id.filePreviewRoot)
        val basePadding = root.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val statusBar = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            v.updatePadding(top = basePadding + statusBar.top)
            insets
        }
    }

    private fun bindDownloadButton() {
        btnDownload.setOnClickListener { onDownloadClicked() }
    }

    /**
     * Looks up every view the state methods use and attaches the fixed click handlers. The
     * download button handler is attached separately because showUnsupported replaces it and other
     * states restore it.
     */
    private fun bindViews() {
        ivFileTypeIcon = findViewById(R.id.ivFileTypeIcon)
        tvFileName = findViewById(R.id.tvFileName)
        tvActionFileName = findViewById(R.id.tvActionFileName)
        fileActionPanel = findViewById(R.id.fileActionPanel)
        tvStatus = findViewById(R.id.tvStatus)
        btnDownload = findViewById(R.id.btnDownload)
        btnMore = findViewById(R.id.btnMore)
        shareSlot = findViewById(R.id.shareSlot)
        btnShare = findViewById(R.id.btnShare)
        shareProgress = findViewById(R.id.shareProgress)
        btnShare.setOnClickListener { onShareClicked() }
        previewContainer = findViewById(R.id.previewContainer)
        applyStatusBarInsets()

        findViewById<View>(R.id.btnBack).setOnClickListener {
            UtTrackManager.trackClick(
                ":::accio_message.file_close_clk",
                fileTrackParams()
            )
            finish()
        }
        bindDownloadButton()
        btnMore.setOnClickListener { showOptionsPopup(it) }
    }

    /**
     * Builds a full-width code block with a 12dp bottom gap, matching the spacing of the text and
     * table items in the markdown preview.
     */
    private fun createCodeBlockView(item: CodeBlockChatItem): MarkdownCodeBlockView {
        return MarkdownCodeBlockView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dpToPx(12).toInt()
            }
            setCodeBlock(item.code, item.language)
        }
    }

    /**
     * Turns markdown into a vertical stack of native views, one per parsed item. Text, table and
     * code-block items each get their own view builder, and other item types are skipped.
     */
    private fun createMarkdownPreviewView(markdown: String): View {
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val padding = dpToPx(16).toInt()
            setPadding(padding, padding, padding, padding)
        }
        val items = MarkdownParser.parseDocument(markdown)
        items.forEach { item ->
            when (item) {
                is MarkdownTextItem -> container.addView(createMarkdownTextView(item))
                is MdTableItem -> container.addView(createMarkdownTableView(item))
                is CodeBlockChatItem -> container.addView(createCodeBlockView(item))
            }
        }
        // If the parser produced no item this method renders, the whole raw markdown is shown as a
        // single text item, so the page is never left blank.
        if (container.childCount == 0) {
            container.addView(createMarkdownTextView(MarkdownTextItem(markdown)))
        }
        return container
    }

    /**
     * Links inside table cells go through the same openPreviewLink routing as links in plain text.
     */
    private fun createMarkdownTableView(item: MdTableItem): View {
        val tableLayout = MdTableLayout(this).apply {
            background = TableBorderDrawable(this)
            setOnLinkClickListener { _, url -> openPreviewLink(url) }
            bindData(item)
        }
        // The table is measured at its own content width inside a horizontal scroller, so wide
        // tables scroll sideways instead of being squeezed to screen width.
        return HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = true
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dpToPx(12).toInt()
            }
            addView(
                tableLayout,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }
    }

    /**
     * Text items use 15sp with 4dp extra line spacing and send link taps to openPreviewLink, so
     * links in the preview can open web pages, chats or other workspace files.
     */
    private fun createMarkdownTextView(item: MarkdownTextItem): MarkdownTextView {
        return MarkdownTextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dpToPx(12).toInt()
            }
            textSize = 15f
            setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
            setLineSpacing(dpToPx(4).toFloat(), 1.0f)
            setOnLinkClickListener { _, url ->
                openPreviewLink(url)
            }
            setMarkdownText(item.renderText)
        }
    }

    /**
     * One single-line row of the options popup, 42dp high, with end ellipsis for long labels.
     */
    private fun createOptionRow(text: String, onClick: () -> Unit): TextView {
        return TextView(this).apply {
            this.text = text
            setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
            textSize = 14f
            gravity = Gravity.CENTER_VERTICAL
            includeFontPadding = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            minHeight = dpToPx(42).toInt()
            setPadding(dpToPx(14).toInt(), 0, dpToPx(14).toInt(), 0)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(42).toInt()
            )
            // Resolves the theme's selectableItemBackground attribute to a resource id, so the row
            // gets the platform touch feedback.
            val outValue = TypedValue()
            context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
            setBackgroundResource(outValue.resourceId)
            setOnClickListener { onClick() }
        }
    }

    /**
     * Drops any query or fragment, then takes the text after the last dot, lowercased. Example:
     * "Report.PDF?v=2#p3" gives "pdf"; "Makefile" has no dot and gives "".
     */
    private fun extension(): String {
        return fileName.substringBefore('?').substringBefore('#').substringAfterLast('.', "").lowercase(Locale.ROOT)
    }

    /**
     * Uses the same extension rule as extension() but on the argument, then maps it to a drawable.
     * Unknown or empty extensions get the generic attachment icon.
     */
    private fun fileIconFor(fileName: String): Int {
        val extension = fileName
            .substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('.', "")
            .lowercase(Locale.ROOT)
        return when (extension) {
            "pdf" -> R.drawable.ic_accio_work_input_quotation_pdf
            "doc", "docx" -> R.drawable.ic_accio_work_input_quotation_doc
            "xls", "xlsx" -> R.drawable.ic_accio_work_input_quotation_xls
            "ppt", "pptx" -> R.drawable.ic_accio_work_input_quotation_ppt
            "txt" -> R.drawable.ic_accio_work_input_quotation_txt
            "csv" -> R.drawable.ic_accio_work_input_quotation_csv
            "htm", "html" -> R.drawable.ic_accio_work_input_quotation_html
            "md", "markdown" -> R.drawable.work_ic_file_markdown
            "zip", "rar", "7z", "tar", "gz" -> R.drawable.ic_accio_work_input_quotation_zip
            else -> R.drawable.ic_accio_work_input_quotation_attachment
        }
    }

    /**
     * Every tracking event carries requestId, conversationId, fileType and fileName. Extra pairs
     * are written afterwards, so a pair with the same key replaces the base value. An empty
     * extension is reported as "unknown".
     */
    private fun fileTrackParams(vararg params: Pair<String, String>): Map<String, String> {
        return buildMap {
            this["requestId"] = requestId
            this["conversationId"] = conversationId
            val fileType = extension().takeIf { !it.isBlank() } ?: "unknown"
            this["fileType"] = fileType
            this["fileName"] = fileName
            params.forEach { (key, value) ->
                this[key] = value
            }
        }
    }

    /**
     * Clears requestStarted so the next download tap can prepare again, then shows a toast and the
     * enabled download button.
     */
    private fun handleDownloadFailure() {
        requestStarted = false
        AccioDPLToast.showText(this, getString(R.string.work_file_download_failed))
        showReadyToDownload()
    }

    /**
     * Return value follows WebView URL overriding: false lets the WebView load the URL itself
     * (Allow), true means the link was handled here. This activity and markdown links both route
     * IM actions through it.
     */
    internal fun handleHtmlLink(url: String): Boolean {
        return when (val action = HtmlLinkResolver.resolve(url)) {
            FilePreviewHtmlLinkAction.Allow -> false
            is FilePreviewHtmlLinkAction.Open1688IM -> {
                MarkdownLinkHandler.handleAction(this, ChatLinkAction.Open1688IM(action.havanaId))
                true
            }
            is FilePreviewHtmlLinkAction.OpenWeb -> {
                android.nirvana.core.bus.route.RouteConfig.getInstance().getRouteApi().jumpPage(this, action.url)
                true
            }
            is FilePreviewHtmlLinkAction.OpenIM -> {
                // While an IM authorization check is pending, further taps are consumed and
                // ignored.
                if (htmlChatOpening) return true
                htmlChatOpening = true
                AccioWorkSourcingChatCoordinator.checkAuthorizationStatus(this) { authorized ->
                    try {
                        // The callback may arrive after the user left or the activity was
                        // destroyed. Those cases and a refused authorization do nothing, and the
                        // finally block still clears the pending flag.
                        if (!authorized || isFinishing || isDestroyed) return@checkAuthorizationStatus
                        if (!PageOpener.openChat(this, action.aliId)) {
                            if (!isFinishing && !isDestroyed) {
                                AccioDPLToast.showText(this, getString(R.string.work_error_unknown))
                            }
                        }
                    } finally {
                        htmlChatOpening = false
                    }
                }
                // The IM link is reported as handled right away, before the asynchronous
                // authorization result arrives.
                true
            }
        }
    }

    /**
     * A file can be shared only when ShareSnapshotBuilder recognises its name as a shareable kind.
     * This decides whether the share slot is visible.
     */
    private fun isShareable(): Boolean {
        return ShareSnapshotBuilder.kindFromFileName(fileName) != null
    }

    /**
     * Wraps mermaid source in a standalone HTML page that loads mermaid from the jsDelivr CDN and
     * renders it with strict security. A script error is written into the #err div instead.
     */
    private fun mermaidHtml(source: String): String {
        // "&" is escaped first. Otherwise the "&lt;" made for "<" would turn into "&amp;lt;".
        // Example: "a<b && c" becomes "a&lt;b &amp;&amp; c", which the browser shows as the
        // original text inside the pre element.
        val escaped = source
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
        return """
            <!DOCTYPE html>
            <html>
            <head>
            <meta charset="utf-8">
            <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=4.0, user-scalable=yes">
            <style>
              html,body{margin:0;padding:12px;background:transparent;}
              .mermaid{display:flex;justify-content:center;}
              #err{color:#c0392b;font-family:monospace;font-size:13px;white-space:pre-wrap;}
            </style>
            </head>
            <body>
            <pre class="mermaid" id="graph">$escaped</pre>
            <div id="err"></div>
            <script src="https://cdn.jsdelivr.net/npm/mermaid@11/dist/mermaid.min.js"></script>
            <script>
              try {
                mermaid.initialize({ startOnLoad: true, securityLevel: 'strict' });
              } catch (e) {
                document.getElementById('err').textContent = 'Mermaid render failed: ' + e;
              }
            </script>
            </body>
            </html>
        """.trimIndent()
    }

    /**
     * 文档渲染失败的统一出口：埋点、提示并回落到不支持页。
     */
    internal fun onDocFailed(renderer: String, file: File, reason: String, startAt: Long) {
        // Listener callbacks can arrive after the activity is finishing, so they are ignored then.
        if (isFinishing || isDestroyed) return
        // web-* 渲染失败时释放 WebDoc 宿主；PDF 宿主由 onDestroy 统一 release。
        if (renderer.startsWith("web-")) {
            webDocHost?.runDestroyLater()
            webDocHost = null
        }
        // Cost is measured from the startAt the renderer captured when it began, so it covers the
        // whole render attempt.
        trackFileRenderFail(renderer, reason, SystemClock.elapsedRealtime() - startAt)
        AccioDPLToast.showText(this, getString(R.string.work_file_preview_render_failed))
        showUnsupported(file)
    }

    /**
     * Success callback shared by the WebDoc and PDF hosts. It only records the renderer tag, page
     * and sheet counts, and elapsed time.
     */
    private fun onDocRendered(renderer: String, pages: Int, sheets: Int, startAt: Long) {
        if (isFinishing || isDestroyed) return
        trackFileRenderSucc(renderer, pages, sheets, SystemClock.elapsedRealtime() - startAt)
    }

    /**
     * Acts as both "download" and "retry". If a saved copy still exists it is rendered again.
     * Otherwise it downloads directly when a URL is known, or runs the whole prepare flow again.
     */
    private fun onDownloadClicked() {
        val existingFile = localFile
        if (existingFile != null && existingFile.exists()) {
            renderLocalFile(existingFile)
            return
        }

        // Only reached when there is no usable local file, so this is 0 for a null file and the
        // length of a stale File object otherwise.
        val fileSize = (localFile?.length() ?: 0L).toString()
        UtTrackManager.trackClick(
            ":::accio_message.file_download_clk",
            fileTrackParams("fileSize" to fileSize)
        )
        showDownloading()
        val url = downloadUrl
        if (!url.isNullOrBlank()) {
            lifecycleScope.launch {
                performPcDownload(url)
            }
        } else {
            // Resets the guard so preparePreview does not return early when the retry comes after
            // a completed earlier request.
            requestStarted = false
            preparePreview()
        }
    }

    /**
     * Runs share in order: check guards, track, show the spinner, then upload and create the share
     * in a coroutine. Success opens the system share sheet; failure shows a toast.
     */
    private fun onShareClicked() {
        if (shareInFlight) {
            return
        }
        // Silently does nothing for names that are not shareable or when the local file is missing
        // or deleted.
        val kind = ShareSnapshotBuilder.kindFromFileName(fileName) ?: return
        val file = localFile ?: return
        if (!file.exists()) {
            return
        }
        UtTrackManager.trackClick(
            ":::accio_message.file_share_clk",
            fileTrackParams()
        )
        // The file type here is taken straight from the last dot, without the query and fragment
        // stripping that extension() does.
        val fileType = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        Analytics.reportFileShareClick(conversationId, fileType, fileName)
        val shareStartMs = System.currentTimeMillis()
        setShareLoading(true)
        // The coroutine runs in lifecycleScope, so leaving the activity cancels it.
        // setShareLoading(false) runs before the result branches, so the button comes back on both
        // success and failure.
        lifecycleScope.launch {
            val url = performArtifactShare(file, kind)
            setShareLoading(false)
            val costMs = System.currentTimeMillis() - shareStartMs
            if (url != null) {
                Analytics.reportFileShareSuccess(conversationId, fileType, fileName, costMs)
            } else {
                Analytics.reportFileShareFail(conversationId, fileType, fileName, costMs, "share_failed")
            }
            if (url != null) {
                presentSystemShare(url)
            } else {
                AccioDPLToast.showText(this@FilePreviewActivity, getString(R.string.work_share_failed))
            }
        }
    }

    /**
     * Image files are not previewed here. They open in the gallery viewer and this activity closes
     * itself.
     */
    private fun openImageBrowserAndFinish(file: File) {
        if (isFinishing || isDestroyed) {
            return
        }
        UtTrackManager.trackCustom(
            ":::accio_message.file_gallery_redirect",
            fileTrackParams()
        )
        GalleryLauncher.openSingle(
            context = this,
            localPath = file.absolutePath,
        )
        finish()
    }

    /**
     * Routes a tapped link from markdown text or tables. Relative links resolve against the
     * workspace path when one is set, otherwise against the full file name.
     */
    private fun openPreviewLink(url: String?) {
        if (url.isNullOrBlank() || isFinishing || isDestroyed) {
            return
        }
        val basePath = path.ifBlank { fileName }
        when (val action = MarkdownLinkResolver.resolve(url, basePath)) {
            is FilePreviewMarkdownLinkAction.OpenWeb -> {
                android.nirvana.core.bus.route.RouteConfig.getInstance().getRouteApi().jumpPage(this, action.url)
            }
            is FilePreviewMarkdownLinkAction.OpenIM,
            is FilePreviewMarkdownLinkAction.Open1688IM -> {
                // IM links reuse handleHtmlLink with the original URL, so they share its
                // authorization check and its guard against repeated taps.
                handleHtmlLink(url)
            }
            is FilePreviewMarkdownLinkAction.OpenWorkspaceFile -> {
                openWorkspaceFile(action.filePath)
            }
            // Links the resolver cannot handle on mobile show a toast instead of failing silently.
            FilePreviewMarkdownLinkAction.Unsupported -> {
                AccioDPLToast.showText(this, getString(R.string.work_view_on_pc_toast))
            }
        }
    }

    /**
     * Opens another workspace file in a new instance of this activity. Blank input, a missing
     * conversation or a finishing activity makes it do nothing.
     */
    private fun openWorkspaceFile(filePath: String) {
        if (isFinishing || isDestroyed || conversationId.isBlank() || filePath.isBlank()) {
            return
        }
        val normalizedPath = FileDownloadRecordStore.normalizePath(filePath)
        val currentPath = FileDownloadRecordStore.normalizePath(path.ifBlank { fileName })
        // A link that points back at the file already shown is ignored, comparing both paths after
        // normalizePath, so a new copy of this screen is not stacked.
        if (normalizedPath == currentPath) {
            return
        }
        // The linked path is split against this screen's root, so the new screen gets its own root
        // and relative path.
        val (workspaceRoot, relativePath) = FilePathUtil.splitWorkspacePath(filePath, root)
        // downloadUrl is passed as null, so the new screen finds a stored record or runs its own
        // prepare for that file.
        startActivity(
            buildIntent(
                context = this,
                conversationId = conversationId,
                fileName = filePath,
                requestId = requestId,
                downloadUrl = null,
                linkType = linkType,
                root = workspaceRoot,
                path = relativePath
            )
        )
    }

    /**
     * 生成分享文本并上传，再创建分享，返回分享链接；任一步失败返回 null。
     */
    private suspend fun performArtifactShare(
        file: File,
        kind: ShareSnapshotBuilder.ShareableFileKind
    ): String? {
        // Reads the whole file as UTF-8 off the main thread. A read failure makes the share return
        // null.
        val content = withContext(Dispatchers.IO) {
            runCatching { file.readText(Charsets.UTF_8) }.getOrNull()
        } ?: return null
        val shareFileName = ShareSnapshotBuilder.toTextFileName(fileName)

        // The text is uploaded under the derived text file name. A failed upload ends the share
        // with null before any share record is created.
        val s3Url = uploadShareText(content, shareFileName) ?: return null
        val fileType = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        Analytics.reportUploadSuccess(conversationId, fileType, fileName)

        val filePath = path.ifBlank { fileName }
        // The snapshot carries the base name, workspace path, uploaded URL, the UTF-8 byte count
        // of the content (so "é" counts as 2), the kind, and the text file name.
        val snapshot = ShareSnapshotBuilder.buildFileSnapshot(
            FileDownloadRecordStore.extractBaseName(fileName),
            filePath,
            s3Url,
            content.toByteArray(Charsets.UTF_8).size.toLong(),
            kind,
            "",
            shareFileName
        )
        // The artifact id is built from the same path, base name and kind, and is passed as the
        // share's source message id.
        val artifactId = ShareSnapshotBuilder.makeFileId(
            filePath,
            FileDownloadRecordStore.extractBaseName(fileName),
            kind
        )
        val metadata = ShareCreateOptions(
            conversationId = conversationId,
            sourceMessageId = artifactId,
            bizType = kind.raw + "_file",
            title = FileDownloadRecordStore.extractBaseName(fileName)
        )
        // Any failure from createShare, or a result without a URL, gives null, which the caller
        // reports as a failed share.
        return ShareService().createShare(snapshot, metadata).getOrNull()?.shareUrl
    }

    /**
     * Downloads through the view model with the current link type and measures the time. Success
     * goes on to saveAndRender. Failure is tracked with the exception's simple class name, or
     * "download_failed" for anonymous classes whose simple name is blank.
     */
    private suspend fun performPcDownload(url: String) {
        val startAt = SystemClock.elapsedRealtime()
        viewModel.downloadPreviewBytes(linkType, url).fold(
            onSuccess = { bytes ->
                trackFileDownloadSucc(bytes.size.toLong(), SystemClock.elapsedRealtime() - startAt)
                saveAndRender(bytes)
            },
            onFailure = { error ->
                val code = error.javaClass.simpleName.ifBlank { "download_failed" }
                val msg = viewModel.describeError(error)
                trackFileDownloadFail(code, msg, SystemClock.elapsedRealtime() - startAt)
                handleDownloadFailure()
            }
        )
    }

    /**
     * WebDoc preflight 通过后再渲染，失败统一走 onDocFailed。
     * generation 守卫丢弃过期或 activity 销毁后的渲染。
     */
    private fun preflightAndRenderWebDoc(file: File, kind: WebDocPreviewKind, generation: Int) {
        // startAt is taken before the IO check, so the reported render cost includes the
        // preflight.
        val startAt = SystemClock.elapsedRealtime()
        lifecycleScope.launch {
            // Existence and read permission are checked on the IO dispatcher. A file removed
            // between download and render fails here instead of inside the renderer.
            val readable = withContext(Dispatchers.IO) { file.exists() && file.canRead() }
            // Compares against the generation renderLocalFile handed in. A newer render or
            // onDestroy has changed it, so the stale result is dropped without touching the UI.
            if (generation != renderGeneration) return@launch
            if (!readable) {
                onDocFailed("web-" + kind.slug, file, "preflight_failed", startAt)
                return@launch
            }
            renderWebDoc(file, kind)
        }
    }

    /**
     * Returns the milliseconds since the last prepare start as a string, or "0" if no prepare has
     * started yet.
     */
    private fun prepareCost(): String {
        if (prepareStartAt <= 0L) return "0"
        return (SystemClock.elapsedRealtime() - prepareStartAt).toString()
    }

    /**
     * Runs the prepare flow: guard, tracking, PC connection check, an optional VPS root lookup,
     * then the view model's prepare. The result either renders bytes straight away or downloads
     * from a returned URL.
     */
    private fun preparePreview() {
        if (requestStarted) return
        requestStarted = true
        trackFilePrepareStart()

        // When the view model reports that this link type needs a connected PC, the flow stops
        // before any network call, clears the guard and shows a retryable error.
        if (viewModel.isPcConnectionRequired(linkType)) {
            requestStarted = false
            val errorMsg = getString(R.string.work_file_device_disconnected)
            trackFilePrepareFail("device_disconnected", errorMsg)
            showError(getString(R.string.work_file_device_disconnected))
            return
        }

        lifecycleScope.launch {
            // For VPS links without a root, the workspace root is fetched first so the record key
            // and the prepare input use the full path.
            if (linkType == RcLinkType.VPS && root.isBlank()) {
                val fetchedRoot = viewModel.fetchVpsWorkspaceRoot(conversationId)
                if (fetchedRoot.isNotBlank()) {
                    root = fetchedRoot
                    // Derives the relative path by stripping the root and a leading slash.
                    // Example: root "/ws" and fileName "/ws/docs/a.md" give path "docs/a.md".
                    path = fileName.removePrefix(fetchedRoot).removePrefix("/")
                    fileName = FilePathUtil.buildFullPath(fileName, root, path)
                    // Once the path is rebuilt, an earlier download may match under the new key,
                    // so it is checked again to skip the network.
                    val record = FileDownloadRecordStore.touchRecord(this@FilePreviewActivity, conversationId, fileName)
                    if (record != null) {
                        val file = record.resolvedLocalFile(this@FilePreviewActivity)
                        localFile = file
                        downloadUrl = record.downloadUrl.takeIf { it.isNotBlank() }
                        showDownloaded(file)
                        renderLocalFile(file)
                        return@launch
                    }
                }
            }
            // An empty fetched root, or a non-VPS link, reaches this point with whatever root and
            // path the Intent supplied.
            viewModel.preparePreview(
                FilePreviewInput(
                    linkType,
                    requestId,
                    conversationId,
                    fileName,
                    root,
                    path
                )
            ).fold(
                onSuccess = { data ->
                    when (data) {
                        is PreparedPreview.Bytes -> {
                            trackFilePrepareSucc("ready")
                            saveAndRender(data.bytes)
                        }

                        is PreparedPreview.Url -> {
                            // The URL is kept in downloadUrl before downloading, so saveAndRender
                            // stores it in the record and a later retry can download directly.
                            downloadUrl = data.url
                            trackFilePrepareSucc("downloadable")
                            performPcDownload(data.url)
                        }
                    }
                },
                onFailure = { error ->
                    val code = error.javaClass.simpleName.ifBlank { "prepare_failed" }
                    val msg = viewModel.describeError(error)
                    trackFilePrepareFail(code, msg)
                    handleDownloadFailure()
                }
            )
        }
    }

    /**
     * Opens the system chooser with a plain-text ACTION_SEND that carries the share URL.
     */
    private fun presentSystemShare(url: String) {
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, url)
                },
                null
            )
        )
    }

    /**
     * 在 IO 线程读取文本；超过大小上限或读取失败返回 null，调用方据此回落到不支持页。
     */
    private suspend fun readPreviewText(file: File): String? {
        // The size is checked before any read. A missing file reports length 0, passes this check,
        // and then gives null when readText fails.
        if (file.length() > MAX_TEXT_PREVIEW_BYTES) {
            return null
        }
        return withContext(Dispatchers.IO) {
            runCatching { file.readText(Charsets.UTF_8) }.getOrNull()
        }
    }

    /**
     * Shows a plain-text or source file in a code block with no height cap, scrolled vertically
     * inside 6dp side margins, and uses the extension as the language hint.
     */
    private fun renderCode(file: File) {
        lifecycleScope.launch {
            val text = readPreviewText(file)
            if (text == null) {
                showUnsupported(file)
                return@launch
            }
            val codeView = MarkdownCodeBlockView(this@FilePreviewActivity).apply {
                setCodeHeightUnlimited()
                setCodeBlock(text, extension())
            }
            previewContainer.addView(wrapVerticalScroll(codeView, horizontalDp = 6))
            btnMore.visibility = View.VISIBLE
        }
    }

    /**
     * Loads a local HTML file in a WebView with JavaScript and file access on. Links tapped by the
     * user go through handleHtmlLink; navigation without a gesture loads normally.
     */
    private fun renderHtml(file: File) {
        val wv = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.allowFileAccess = true
            @Suppress("DEPRECATION")
            settings.allowFileAccessFromFileURLs = false
            @Suppress("DEPRECATION")
            settings.allowUniversalAccessFromFileURLs = false
            settings.setSupportMultipleWindows(true)
            settings.javaScriptCanOpenWindowsAutomatically = true
            // Only navigation from a user gesture is offered to handleHtmlLink. Redirects and
            // script-driven loads return false and stay in the WebView.
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    if (!request.hasGesture()) return false
                    return handleHtmlLink(request.url.toString())
                }
            }
            // Popup window requests are honoured only for user gestures. Each one gets a child
            // WebView with the same gesture-gated link rule.
            webChromeClient = object : WebChromeClient() {
                override fun onCreateWindow(
                    view: WebView,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message
                ): Boolean {
                    if (!isUserGesture) return false
                    // If the message does not carry a WebViewTransport, the window request is
                    // declined by returning false.
                    val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
                    val child = WebView(this@FilePreviewActivity)
                    child.webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            if (!request.hasGesture()) return false
                            return handleHtmlLink(request.url.toString())
                        }
                    }
                    // Handing the child over through the transport and sending the message is how
                    // WebView completes a new-window request.
                    transport.webView = child
                    resultMsg.sendToTarget()
                    return true
                }
            }
        }
        // Loaded through a file: URI built from the local path, so relative resources resolve next
        // to the file.
        wv.loadUrl(file.toURI().toString())
        webView = wv
        previewContainer.addView(
            wv,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        btnMore.visibility = View.VISIBLE
    }

    /**
     * Central renderer dispatch, reached from the cached-record path and from saveAndRender. It
     * bumps the generation, clears the container, releases the previous hosts, then chooses a
     * renderer.
     */
    private fun renderLocalFile(file: File) {
        // Checked before any teardown, because this path leaves the activity entirely.
        if (FileTypeRegistry.isImageFile(fileName)) {
            openImageBrowserAndFinish(file)
            return
        }
        // 代际守卫——preflight 异步返回时若已有新渲染或 activity 已销毁，直接丢弃。
        val gen = ++renderGeneration
        // The preview container is shown and the action panel hidden before rendering. The
        // renderers add their views into this container.
        previewContainer.removeAllViews()
        previewContainer.visibility = View.VISIBLE
        fileActionPanel.visibility = View.GONE
        // 重新渲染前释放旧的 WebDoc / WebView / PDF 宿主，避免多个文档叠加。
        webDocHost?.runDestroyNow()
        // Clears each host reference after releasing it, so onDestroy and the next render do not
        // release the same host twice.
        webDocHost = null
        webView?.destroy()
        webView = null
        pdfHost?.release()
        pdfHost = null

        // ① WebDoc：大小在上限内才进入 preflight + 渲染。
        val webDocKind = WebDocPreviewKind.fromFileName(fileName)
        // WebDoc kinds are checked first and bypass the extension switch. Oversized files go
        // straight to the unsupported page. Other files are matched by extension: pdf, mermaid,
        // markdown and html cases come before the generic text set, so a text extension that also
        // matches an earlier case gets that case's renderer.
        if (webDocKind != null) {
            if (file.length() > webDocKind.maxPreviewBytes) {
                showUnsupported(file)
                return
            }
            preflightAndRenderWebDoc(file, webDocKind, gen)
            return
        }
        // ② 原生文件类型
        when (extension()) {
            "pdf" -> renderPdf(file)
            "mmd", "mermaid" -> renderMermaid(file)
            "md", "markdown" -> renderMarkdown(file)
            "html", "htm" -> renderHtml(file)
            in FileTypeRegistry.TEXT_EXTENSIONS -> renderCode(file)
            else -> showUnsupported(file)
        }
    }

    /**
     * Parses and shows markdown as native views inside a vertical scroller with no side margin,
     * because the markdown container adds its own 16dp padding.
     */
    private fun renderMarkdown(file: File) {
        lifecycleScope.launch {
            val text = readPreviewText(file)
            if (text == null) {
                showUnsupported(file)
                return@launch
            }
            // Views are added from the coroutine after the IO read completes, so the container is
            // filled after renderLocalFile has returned.
            previewContainer.addView(wrapVerticalScroll(createMarkdownPreviewView(text), horizontalDp = 0))
            btnMore.visibility = View.VISIBLE
        }
    }

    /**
     * Renders a mermaid source file in a WebView from the generated HTML page.
     */
    private fun renderMermaid(file: File) {
        lifecycleScope.launch {
            val text = readPreviewText(file)
            if (text == null) {
                showUnsupported(file)
                return@launch
            }
            val wv = WebView(this@FilePreviewActivity).apply {
                settings.javaScriptEnabled = true
            }
            // The CDN origin is used as the base URL, so the page loads with an https origin.
            wv.loadDataWithBaseURL(
                "https://cdn.jsdelivr.net",
                mermaidHtml(text),
                "text/html",
                "utf-8",
                null
            )
            // Kept in the webView field, so the next renderLocalFile or onDestroy destroys it.
            webView = wv
            previewContainer.addView(
                wv,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            btnMore.visibility = View.VISIBLE
        }
    }

    /**
     * Hands PDF rendering to the native host and keeps its handle so a later render or onDestroy
     * can release it.
     */
    private fun renderPdf(file: File) {
        // 超过 50 MB 不渲染，直接兜底。
        if (file.length() > 52428800L) {
            showUnsupported(file)
            return
        }
        // startAt is captured here and closed over by both listener methods, so the reported cost
        // runs from host creation to the callback.
        val startAt = SystemClock.elapsedRealtime()
        val listener = object : NativePdfPreviewHost.Listener {
            override fun onRendered(pages: Int, sheets: Int) =
                onDocRendered(RENDERER_NATIVE_PDF, pages, sheets, startAt)
            override fun onFailed(reason: String) =
                onDocFailed(RENDERER_NATIVE_PDF, file, reason, startAt)
        }
        // The host's container view is what goes into the preview area. The listener reports
        // rendering results back through onDocRendered and onDocFailed with the native-pdf tag.
        val ph = NativePdfPreviewHost.createHost(this, file, listener)
        pdfHost = ph
        previewContainer.addView(
            ph.container,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        btnMore.visibility = View.VISIBLE
    }

    /**
     * Creates the WebDoc host for a file that passed preflight. The renderer tag is "web-" plus
     * the kind slug, and onDocFailed uses that prefix to release this host.
     */
    internal fun renderWebDoc(file: File, kind: WebDocPreviewKind) {
        val startAt = SystemClock.elapsedRealtime()
        val renderer = "web-" + kind.slug
        val listener = object : WebDocPreviewHost.Listener {
            override fun onRendered(pages: Int, sheets: Int) =
                onDocRendered(renderer, pages, sheets, startAt)
            override fun onFailed(reason: String) =
                onDocFailed(renderer, file, reason, startAt)
        }
        // The handle is stored before the view is added, so a failure callback or the next render
        // can find and destroy it.
        val handle = WebDocPreviewHost.createHost(this, file, kind, listener)
        webDocHost = handle
        previewContainer.addView(
            handle.container,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        btnMore.visibility = View.VISIBLE
    }

    /**
     * Writes downloaded bytes to disk on IO, records the download and renders it. A write failure
     * is reported as a prepare failure.
     */
    private suspend fun saveAndRender(bytes: ByteArray) {
        // The helper result carries either a file or an error code and message. The "write_failed"
        // defaults apply when it gives neither.
        val result = withContext(Dispatchers.IO) {
            FilePreviewHelper.saveBytes(this@FilePreviewActivity, fileName, bytes)
        }
        val file = result.file
        // A returned file that no longer exists counts as a failed write, which resets the guard
        // and shows the download button.
        if (file == null || !file.exists()) {
            val code = result.errorCode ?: "write_failed"
            val msg = result.errorMsg ?: "write failed"
            trackFilePrepareFail(code, msg)
            handleDownloadFailure()
            return
        }

        localFile = file
        // The record keeps the current downloadUrl, or "" when none is known. onCreate and
        // preparePreview read it back on a later visit.
        FileDownloadRecordStore.saveRecord(
            this, FileDownloadRecordStore.createRecord(
                conversationId = conversationId,
                fileName = fileName,
                localPath = file.absolutePath,
                downloadUrl = downloadUrl ?: "",
                mimeType = FilePreviewHelper.getMimeType(fileName),
                downloadedAt = System.currentTimeMillis(),
                size = file.length()
            )
        )
        // The downloaded UI state is set before rendering, because renderLocalFile may then switch
        // to the unsupported state.
        showDownloaded(file)
        renderLocalFile(file)
    }

    /**
     * Swaps the share icon for a progress spinner and keeps the in-flight flag in step with what
     * is shown.
     */
    private fun setShareLoading(loading: Boolean) {
        shareInFlight = loading
        btnShare.visibility = if (loading) View.GONE else View.VISIBLE
        shareProgress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * Colours the status and navigation bars with the surface colour. Dark icons are used only in
     * light mode, and the layout draws under the status bar, with applyStatusBarInsets adding the
     * padding.
     */
    private fun setupSystemBars() {
        ImmersionBar.with(this)
            .fitsSystemWindows(false)
            .statusBarColor(R.color.accio_surface_1)
            .statusBarDarkFont(!ThemeUtils.isDarkMode())
            .navigationBarColor(R.color.accio_surface_1)
            .navigationBarDarkIcon(!ThemeUtils.isDarkMode())
            .init()
    }

    /**
     * State after a successful save: preview visible, status and download button hidden. More and
     * share are shown only when the file exists, and share also needs a shareable name.
     */
    private fun showDownloaded(file: File) {
        fileActionPanel.visibility = View.GONE
        previewContainer.visibility = View.VISIBLE
        tvStatus.visibility = View.GONE
        btnDownload.visibility = View.GONE
        btnDownload.isEnabled = false
        // The More button needs an existing file, because the options popup acts on the saved
        // copy.
        btnMore.visibility = if (file.exists()) View.VISIBLE else View.GONE
        shareSlot.visibility = if (file.exists() && isShareable()) View.VISIBLE else View.GONE
    }

    /**
     * Shows the saved file's absolute path in a simple dialog titled with the base name.
     */
    private fun showDownloadedPath(file: File) {
        AlertDialog.Builder(this)
            .setTitle(FileDownloadRecordStore.extractBaseName(fileName))
            .setMessage(file.absolutePath)
            .setPositiveButton(R.string.work_ok, null)
            .show()
    }

    /**
     * In-progress state: the action panel shows a disabled downloading button, and More and share
     * are hidden until the file exists.
     */
    private fun showDownloading() {
        showFileActionPanel()
        tvStatus.visibility = View.GONE
        btnDownload.text = getString(R.string.work_file_downloading)
        btnDownload.visibility = View.VISIBLE
        btnDownload.isEnabled = false
        btnMore.visibility = View.GONE
        shareSlot.visibility = View.GONE
    }

    /**
     * Error state with an optional retry. canRetry=false hides and disables the button, as in the
     * missing-id case in onCreate.
     */
    private fun showError(message: String, canRetry: Boolean = true) {
        showFileActionPanel()
        tvStatus.visibility = View.VISIBLE
        tvStatus.text = message
        btnDownload.visibility = if (canRetry) View.VISIBLE else View.GONE
        btnDownload.isEnabled = canRetry
        btnDownload.text = getString(R.string.work_file_retry)
        // The click handler is re-attached because showUnsupported may have replaced it with the
        // open-with-app action.
        bindDownloadButton()
        btnMore.visibility = View.GONE
        shareSlot.visibility = View.GONE
    }

    /**
     * Switches from the preview area to the centred action panel. Every non-preview state calls
     * this first.
     */
    private fun showFileActionPanel() {
        previewContainer.visibility = View.GONE
        fileActionPanel.visibility = View.VISIBLE
    }

    /**
     * Builds a two-row popup: show download path and open with another app. It needs an existing
     * local file and returns silently otherwise.
     */
    private fun showOptionsPopup(anchor: View) {
        val file = localFile ?: return
        if (!file.exists()) {
            return
        }
        val popupView = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(context, R.drawable.bg_file_preview_menu)
            clipToOutline = true
            setPadding(dpToPx(8).toInt(), dpToPx(6).toInt(), dpToPx(8).toInt(), dpToPx(6).toInt())
        }
        // Declared before the rows are built, so their click lambdas can dismiss the popup once it
        // has been assigned below.
        var popup: PopupWindow? = null
        popupView.addView(
            createOptionRow(getString(R.string.work_file_view_download_path)) {
                popup?.dismiss()
                showDownloadedPath(file)
            }
        )
        popupView.addView(
            createOptionRow(getString(R.string.work_file_open_with_other_app)) {
                popup?.dismiss()
                trackFileOpenExternal("more_menu", file)
                FilePreviewHelper.openFile(this, file, fileName, requestId)
            }
        )
        // The last argument makes the popup focusable, and together with outside touch and a
        // transparent background a tap outside dismisses it.
        popup = PopupWindow(
            popupView,
            dpToPx(MENU_WIDTH_DP).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            isOutsideTouchable = true
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            elevation = dpToPx(12).toFloat()
        }
        // The x offset right-aligns the menu with the anchor, 4dp beyond it. Example: a 40dp-wide
        // anchor gives −232 + 40 + 4 = −188dp, so the menu's right edge sits 4dp past the anchor's
        // right edge.
        popup.showAsDropDown(
            anchor,
            -dpToPx(MENU_WIDTH_DP).toInt() + anchor.width + dpToPx(4).toInt(),
            dpToPx(6).toInt()
        )
    }

    /**
     * Enabled download state after a failure. Share visibility is left as it was.
     */
    private fun showReadyToDownload() {
        showFileActionPanel()
        tvStatus.visibility = View.GONE
        btnDownload.text = getString(R.string.work_file_download)
        btnDownload.visibility = View.VISIBLE
        btnDownload.isEnabled = true
        bindDownloadButton()
        btnMore.visibility = View.GONE
    }

    /**
     * Fallback for types without a renderer and for failed or oversized renders. It clears any
     * partial preview and turns the main button into open-with-another-app when the file exists.
     */
    private fun showUnsupported(file: File) {
        previewContainer.removeAllViews()
        showFileActionPanel()
        tvStatus.visibility = View.GONE
        btnDownload.text = getString(R.string.work_file_open_with_other_app)
        btnDownload.visibility = if (file.exists()) View.VISIBLE else View.GONE
        btnDownload.isEnabled = file.exists()
        // This replaces the download handler. showError and showReadyToDownload call
        // bindDownloadButton to put it back.
        btnDownload.setOnClickListener {
            trackFileOpenExternal("action_button", file)
            FilePreviewHelper.openFile(this, file, fileName, requestId)
        }
        btnMore.visibility = if (file.exists()) View.VISIBLE else View.GONE
        shareSlot.visibility = if (file.exists() && isShareable()) View.VISIBLE else View.GONE
    }

    /**
     * Records a failed download with the error code, message and elapsed time.
     */
    private fun trackFileDownloadFail(errorCode: String, errorMsg: String, costTime: Long) {
        UtTrackManager.trackCustom(
            ":::accio_message.file_download_fail",
            fileTrackParams(
                "errorCode" to errorCode,
                "errorMsg" to errorMsg,
                "costTime" to costTime.toString()
            )
        )
    }

    private fun trackFileDownloadSucc(fileSize: Long, costTime: Long) {
        UtTrackManager.trackCustom(
            ":::accio_message.file_download_succ",
            fileTrackParams(
                "fileSize" to fileSize.toString(),
                "costTime" to costTime.toString()
            )
        )
    }

    /**
     * Tracked as a click, with the file size and which control opened the file, either the action
     * button or the more menu.
     */
    private fun trackFileOpenExternal(source: String, file: File) {
        UtTrackManager.trackClick(
            ":::accio_message.file_open_external_clk",
            fileTrackParams(
                "fileSize" to file.length().toString(),
                "entrySource" to source
            )
        )
    }

    /**
     * Prepare failures, including failed saves, are tracked with the time since the last prepare
     * start.
     */
    private fun trackFilePrepareFail(errorCode: String, errorMsg: String) {
        UtTrackManager.trackCustom(
            ":::accio_message.file_prepare_fail",
            fileTrackParams(
                "errorCode" to errorCode,
                "errorMsg" to errorMsg,
                "costTime" to prepareCost()
            )
        )
    }

    /**
     * Sets the start stamp before tracking, so later success and failure events measure from here.
     */
    private fun trackFilePrepareStart() {
        prepareStartAt = SystemClock.elapsedRealtime()
        UtTrackManager.trackCustom(
            ":::accio_message.file_prepare_start",
            fileTrackParams()
        )
    }

    /**
     * source tells whether prepare returned bytes ("ready") or a URL ("downloadable").
     */
    private fun trackFilePrepareSucc(source: String) {
        UtTrackManager.trackCustom(
            ":::accio_message.file_prepare_succ",
            fileTrackParams(
                "prepareSource" to source,
                "costTime" to prepareCost()
            )
        )
    }

    /**
     * Records a failed render with the renderer tag, failure reason and elapsed time.
     */
    private fun trackFileRenderFail(renderer: String, errorMsg: String, costTime: Long) {
        UtTrackManager.trackCustom(
            ":::accio_message.file_render_fail",
            fileTrackParams(
                "renderer" to renderer,
                "errorMsg" to errorMsg,
                "costTime" to costTime.toString()
            )
        )
    }

    /**
     * Records a successful render with the renderer tag, page and sheet counts, and elapsed time.
     */
    private fun trackFileRenderSucc(renderer: String, pages: Int, sheets: Int, costTime: Long) {
        UtTrackManager.trackCustom(
            ":::accio_message.file_render_succ",
            fileTrackParams(
                "renderer" to renderer,
                "pages" to pages.toString(),
                "sheets" to sheets.toString(),
                "costTime" to costTime.toString()
            )
        )
    }

    /**
     * Returns the uploaded URL, or null when writing the temp file or the upload fails.
     */
    private suspend fun uploadShareText(content: String, fileName: String): String? {
        // 在 IO 线程把文本写入缓存目录 share_upload 下的临时文件，再交给附件上传器上传。
        val tempFile = withContext(Dispatchers.IO) {
            // Any IO failure while making the directory or writing the file becomes null, which
            // ends the share.
            runCatching {
                File(cacheDir, "share_upload").apply { mkdirs() }
                    .let { dir -> File(dir, fileName).apply { writeText(content, Charsets.UTF_8) } }
            }.getOrNull()
        } ?: return null

        // Turns the uploader's callbacks into a suspend result. The first success or failure
        // resumes the coroutine, and progress callbacks are ignored.
        return suspendCancellableCoroutine { continuation ->
            val callback = object : ComposeAttachmentUploader.Callback {
                fun onUploadStart(uploadId: String) = Unit

                override fun onUploadProgress(uploadId: String, progress: Int) = Unit

                override fun onUploadSuccess(uploadId: String, url: String, ossPath: String, md5: String) {
                    // The isActive check stops a callback that arrives after cancellation, or a
                    // second callback, from resuming the coroutine again.
                    if (continuation.isActive) {
                        continuation.resume(url)
                    }
                }

                override fun onUploadFail(uploadId: String, error: String?) {
                    if (continuation.isActive) {
                        // Failure resumes with null instead of throwing, so the share flow handles
                        // it as an ordinary missing URL.
                        continuation.resume(null)
                    }
                }
            }
            // Uploads one FILE item with a random id, the text/plain MIME type and the temp file's
            // path and size.
            val uploader = ComposeAttachmentUploader(this, callback) { null }
            uploader.uploadItem(
                ComposeAttachmentItem(
                    UUID.randomUUID().toString(),
                    ComposeAttachmentItem.Type.FILE,
                    fileName,
                    "text/plain",
                    tempFile.absolutePath,
                    tempFile.length()
                )
            )
        }
    }

    /**
     * Puts content in a vertical ScrollView at full width and natural height, with equal left and
     * right margins in dp, so long documents scroll.
     */
    private fun wrapVerticalScroll(view: View, horizontalDp: Int): ScrollView {
        return ScrollView(this).apply {
            addView(
                view,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    leftMargin = dpToPx(horizontalDp).toInt()
                    rightMargin = dpToPx(horizontalDp).toInt()
                }
            )
        }
    }
}
