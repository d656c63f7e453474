/*
 * Turns a tapped Markdown link into a ChatLinkAction and then carries that action out on an
 * Activity. parseLink tries the trimmed URL against an ordered chain of matchers: chat id, aliId
 * link, HTML page, workspace file, video, then http. It returns the first match and falls back to
 * Unsupported. handleAction then starts a screen, runs an authorization flow or shows a toast. It
 * and its callbacks check that the Activity is neither finishing nor destroyed before using it.
 * Callers pass the result of parseLink to handleAction.
 */
package unnamed

import android.app.Activity
import com.galnetra.android.app.R
import com.galnetra.work.aichat.AIChatActivity
import com.galnetra.work.aichat.components.markdown.items.video.WorkVideoFullScreenActivity
import com.galnetra.work.aichat.filepreview.FilePreviewActivity
import com.galnetra.work.aichat.model.ItemContext
import com.galnetra.work.aichat.sourcing.chat.AccioWorkSourcingChatCoordinator
import com.galnetra.work.connectors.ConnectorBindingController
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.auth.ConnectorAuthCoordinator

/**
 * Markdown link click handler: parses link URLs into a ChatLinkAction
 * and navigates accordingly.
 */
object MarkdownLinkHandler {

    /**
     * Log tag, used when a VPS file link has a blank workspace root.
     */
    internal const val TAG = "AccioWork-MarkdownLink"

    // -----------------------------------------------------------------------
    // Parse link URL → navigation action
    // -----------------------------------------------------------------------

    /**
     * 解析链接 URL，返回对应的跳转动作。
     *
     * @param workspaceRoot 工作目录根路径，允许为 null（按空串处理）。
     */
    fun parseLink(url: String, itemContext: ItemContext, linkType: RcLinkType, workspaceRoot: String?): ChatLinkAction {
        // The URL is trimmed once here, so whitespace around a Markdown link target cannot defeat
        // the prefix and suffix checks below.
        val trimmed = url.trim()

        // Chat deep link with a chat id → open chat
        ItemLinkParser.parseChatId(trimmed)?.let { return ChatLinkAction.Open1688IM(it) }
        // Chat page link carrying an aliId → open IM
        ItemLinkParser.parseIcbuAliId(trimmed)?.let { return ChatLinkAction.OpenIMByActiveAliId(it) }

        // HTML pages are not opened in-app
        if (isHtmlPage(trimmed)) {
            // This check runs before the file and web branches, so a page matched by isHtmlPage
            // becomes Unsupported even if sanitizeUrl would accept it or it starts with http.
            return ChatLinkAction.Unsupported(trimmed)
        }

        // File URL → in-app file preview
        FilePathUtil.sanitizeUrl(trimmed)?.let { fileUrl ->
            val (root, relativePath) = FilePathUtil.splitWorkspacePath(fileUrl, workspaceRoot.orEmpty())
            // The sanitized URL, not the trimmed one, is stored as the file name. root and
            // relativePath come from splitting it against workspaceRoot, and the conversation and
            // request ids are copied from itemContext.
            return ChatLinkAction.OpenFile(itemContext.conversationId, itemContext.requestId, linkType, fileUrl, root, relativePath)
        }

        // Rewrite return and callback URLs before routing
        val normalizedUrl = ConnectorCallbackUrls.rewriteCallbackUrl(
            ConnectorCallbackUrls.rewriteReturnUrl(trimmed),
        )
        // Video URL → play in in-app player
        if (VideoUrlChecker.isVideoUrl(normalizedUrl)) {
            // The return-URL rewrite runs first and its output feeds the callback rewrite. The
            // chat, HTML and file checks above saw the unrewritten URL, while the video, web and
            // fallback results all carry normalizedUrl.
            return ChatLinkAction.PlayVideo(normalizedUrl, itemContext.conversationId)
        }
        // http(s) URLs → open as web page
        if (normalizedUrl.startsWith("http")) {
            return ChatLinkAction.OpenWeb(normalizedUrl)
        }
        return ChatLinkAction.Unsupported(normalizedUrl)
    }


    /**
     * Navigate to the corresponding page based on ChatLinkAction.
     */
    fun handleAction(activity: Activity, action: ChatLinkAction) {
        // Every branch touches the Activity's UI, so nothing happens once the Activity is
        // finishing or destroyed.
        if (activity.isFinishing || activity.isDestroyed) return

        when (action) {
            is ChatLinkAction.OpenWeb -> {
                val validator = OAuthRedirectValidator
                // Authorize URLs never reach the router. One that is valid for the gateway host
                // starts connector binding, and any other shows a binding-failed toast.
                if (validator.isAuthorizeUrl(action.url)) {
                    if (validator.isValidAuthorizeUrl(action.url, WsUrlBuilder.getGatewayHost())) {
                        // Authorize URL for the gateway host — go to binding page
                        ConnectorBindingController.authorize1688FromLink(activity)
                        return
                    }
                    AccioDPLToast.showText(
                        activity,
                        activity.getString(R.string.work_binding_start_failed),
                    )
                    return
                }
                // AIChatActivity shows its own consent UI for login redirects. Any other Activity
                // starts the connector authorization flow with fixed provider and connector ids
                // and gets the outcome through handleAuthResult.
                if (ConnectorCallbackUrls.isLoginRedirect(action.url)) {
                    if (activity is AIChatActivity) {
                        activity.showAlibabaAuthConsent()
                        return
                    }
                    ConnectorAuthCoordinator.authorize(
                        activity = activity,
                        provider = "alibaba",
                        connectorId = "alibaba",
                        onResult = { handleAuthResult(activity, it) },
                    )
                    return
                }
                android.nirvana.core.bus.route.RouteConfig.getInstance().getRouteApi().jumpPage(activity, action.url)
            }
            is ChatLinkAction.PlayVideo -> {
                AnalyticsReporter.reportVideoPreviewOpen(action.conversationId)
                WorkVideoFullScreenActivity.start(activity, action.url)
            }
            is ChatLinkAction.Open1688IM -> {
                // canPresent is a lambda, so liveness is checked when the coordinator asks rather
                // than only at tap time. Completion needs no follow-up, hence the no-op
                // returnUnit.
                AccioWorkSourcingChatCoordinator.open1688Chat(
                    context = activity,
                    havanaId = action.havanaId,
                    canPresent = { isActivityAlive(activity) },
                    onFinished = ::returnUnit,
                )
            }
            is ChatLinkAction.OpenIMByActiveAliId -> {
                // The page opens only from this callback, and only when it reports the user as
                // authorized.
                AccioWorkSourcingChatCoordinator.checkAuthorizationStatus(activity) { isAuthorized ->
                    onAlibabaConsentResult(activity, action, isAuthorized)
                }
            }
            is ChatLinkAction.OpenFile -> {
                if (action.conversationId.isBlank()) {
                    // conversationId 为空时无法预览，直接提示用户。
                    AccioDPLToast.showText(
                        activity,
                        activity.getString(R.string.work_file_preview_not_ready),
                    )
                } else {
                    // VPS 模式下 workspaceRoot 为空时仅记录日志，仍交由文件预览处理。
                    if (action.linkType == RcLinkType.VPS &&
                        action.root.isBlank()
                    ) {
                        DplLogger.logError(
                            TAG,
                            "workspace root blank, defer to file preview: cid=${action.conversationId}",
                        )
                    }
                    // fileName is the sanitized URL from parseLink, and root is passed along even
                    // when it is blank.
                    activity.startActivity(
                        FilePreviewActivity.buildIntent(
                            context = activity,
                            conversationId = action.conversationId,
                            fileName = action.fileName,
                            requestId = action.requestId,
                            linkType = action.linkType,
                            root = action.root,
                            path = action.path,
                        ),
                    )
                }
            }
            is ChatLinkAction.Unsupported -> {
                // HTML pages and unrecognised links share one generic toast, and the action's URL
                // is not shown.
                AccioDPLToast.showText(
                    activity,
                    activity.getString(R.string.work_view_on_pc_toast),
                )
            }
        }
    }

    private fun isHtmlPage(url: String): Boolean {
        val lower = url.lowercase()
        if (!lower.contains("ai_website") && !lower.contains("skill.example")) return false
        val path = lower.substringBefore('?').substringBefore('#')
        return path.endsWith(".html") || path.endsWith(".htm")
    }

    // -----------------------------------------------------------------------
    // private helpers
    // -----------------------------------------------------------------------

    private fun isActivityAlive(activity: Activity): Boolean {
        return !activity.isFinishing && !activity.isDestroyed
    }

    private fun returnUnit() = Unit

    private fun onAlibabaConsentResult(activity: Activity, action: ChatLinkAction.OpenIMByActiveAliId, approved: Boolean) {
        // Liveness is re-checked because this runs inside a callback. A denied result ends
        // silently, and a false return from PageOpener.openPage shows an unknown-error toast.
        if (!approved || activity.isFinishing || activity.isDestroyed) return
        if (!PageOpener.openPage(activity, action.aliId)) {
            AccioDPLToast.showText(activity, activity.getString(R.string.work_error_unknown))
        }
    }

    private fun handleAuthResult(activity: Activity, result: ConnectorAuthCoordinator.AuthorizationResult) {
        // This callback re-checks liveness too. Success shows the binding success UI, failure
        // shows the result's message, and cancellation does nothing.
        if (activity.isFinishing || activity.isDestroyed) return
        when (result) {
            is ConnectorAuthCoordinator.AuthorizationResult.Success ->
                ConnectorBindingController.showAuthSuccess(activity, "alibaba")
            is ConnectorAuthCoordinator.AuthorizationResult.Failed ->
                AccioDPLToast.showText(activity, result.message)
            ConnectorAuthCoordinator.AuthorizationResult.Canceled -> {}
        }
    }
}
