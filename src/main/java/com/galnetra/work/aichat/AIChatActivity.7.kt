package com.galnetra.work.aichat

import android.alibaba.support.base.activity.ParentBaseActivity
import android.net.Uri
import android.nirvana.core.bus.route.RouteConfig
import android.nirvana.core.bus.route.annotation.RouteScheme
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.tools.permission.PendingPermissionBannerView
import com.galnetra.work.aichat.components.tools.permission.PermissionCardView
import com.galnetra.work.aichat.components.tools.task.TaskBannerView
import com.galnetra.work.aichat.filepreview.FilePreviewActivity
import com.galnetra.work.aichat.view.ChatRecyclerView
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.store.AgentStateStore
import com.galnetra.work.sdk.aichat.store.PermissionRequestStore
import com.galnetra.work.sdk.aichat.store.RequestStore
import com.galnetra.work.sidebar.SidebarHost
import com.galnetra.work.sidebar.SidebarSettingsLauncher
import com.galnetra.work.widget.ComposeBar
import com.galnetra.work.widget.ComposeSkillPanelController
import unnamed.AccioDPLToast
import unnamed.AnalyticsReporter
import unnamed.AskUserItem
import unnamed.ChatLinkAction
import unnamed.ContentReferenceParser
import unnamed.CopyGuard
import unnamed.FileAction
import unnamed.GalleryLauncher
import unnamed.ImagePreview
import unnamed.MarkdownLinkHandler
import unnamed.ModelVO
import unnamed.PageTransitionHelper
import unnamed.PermissionCardData
import unnamed.PermissionSheet
import com.galnetra.work.aichat.RenderUpdateGate
import unnamed.Skill
import unnamed.TaskTitleFormatter
import unnamed.UserQuery
import unnamed.UtTrackManager

/**
 * The same activity also opens itself via the "aiChat" host when the pending-permission banner
 * switches conversations.
 */
@RouteScheme(scheme_host = ["aiChat", "accioworkchat"])
class AIChatActivity : ParentBaseActivity(), SidebarHost, SidebarSettingsLauncher {

    lateinit var composeBar: ComposeBar

    internal lateinit var routeLinkType: RcLinkType

    private val scrollPolicy = ChatScrollState()

    private val renderUpdateGate = RenderUpdateGate()

    private lateinit var roundTopScroll: PageTransitionHelper

    private lateinit var rvMessages: ChatRecyclerView

    private lateinit var swipeRefresh: SwipeRefreshLayout

    private lateinit var tvTaskName: TextView

    private lateinit var taskBanner: TaskBannerView
    private var taskLiveData: LiveData<List<AgentStateStore.AgentState>>? = null

    private var permissionCardView: PermissionCardView? = null
    private var pendingPermissionBannerView: PendingPermissionBannerView? = null

    private lateinit var flPermissionCard: FrameLayout

    private lateinit var flPendingPermissionBanner: FrameLayout

    private var lastStreamingState: Boolean = false
    private lateinit var skillPanelController: ComposeSkillPanelController
    private var latestSkillQuery: String = ""

    private var historyViewportPositioning: Boolean = false
    private var userScrollInProgress: Boolean = false

    private fun observeRefreshing(isRefreshing: Boolean) {
        swipeRefresh.isRefreshing = isRefreshing
    }

    private fun observeToast(msg: String?) {
        if (msg.isNullOrBlank()) return
        // An error toast also ends streaming and resets scroll state as if nothing were loaded.
        viewModel.cancelStreaming()
        scrollPolicy.onItemsLoaded(0)
        unnamed.AccioDPLToast.showText(this, msg)
    }

    private fun observeStreaming(streaming: Boolean) {
        updateReplyPresentation()

        if (::taskBanner.isInitialized) {
            taskBanner.setAgentActive(isTaskAgentActive)
        }

        // Runs only when streaming stops. It re-applies the latest task list the store holds.
        if (lastStreamingState && !streaming) {
            taskLiveData?.value?.let { applyTasks(it) }
        }

        if (lastStreamingState && !streaming) {
            trackRenderCompleteOnStreamingEnd()
        }
        // This must stay after both edge checks, or the true-to-false transition is never seen.
        lastStreamingState = streaming
    }

    private fun observeAskUser(askUserList: List<RequestStore.AskUserRequest>) {
        val currentConversationId = viewModel.getConversationId()
        // Without a conversation id, every ask-user request is dropped and the panel is hidden.
        val filteredByConversation = if (currentConversationId.isNullOrEmpty()) {
            emptyList()
        } else {
            askUserList.filter { it.conversation == currentConversationId }
        }
        // Requests with hostAction "connector_auth" never appear in this panel.
        val filteredList = filteredByConversation.filter { it.hostAction != "connector_auth" }

        if (filteredList.isNotEmpty()) {
            // Only the first matching request is shown. The rest wait for the list to change.
            val item = AskUserItem.create(filteredList.first())
            if (item.requestId.isNotEmpty()) {
                showAskUserPanel(item)
            }
        } else {
            hideAskUserPanel()
        }
    }

    private fun observeTaskTitle(title: String?) {
        val formatted = TaskTitleFormatter.format(title) ?: return
        // A null format result keeps the old title. Equal text is not reassigned.
        if (tvTaskName.text.toString() != formatted) {
            tvTaskName.text = formatted
        }
    }

    private fun observeModel(model: ModelVO) {
        composeBar.setModelLabel(model.name, model.id)
    }

    private fun observeProject(project: String?) {
        // A blank project leaves the previous label in place.
        if (!project.isNullOrBlank()) {
            composeBar.setProjectLabel(project)
        }
    }

    private fun observePermissionMode(bypassSandbox: Boolean?) {
        // A null mode is labelled as sandbox not bypassed.
        applyPermissionModeLabel(bypassSandbox ?: false)
    }

    private fun observeSkills(skills: List<Skill>) {
        // Skills may arrive before the controller exists. The list refreshes only while the popup
        // is open, using the last query.
        if (!::skillPanelController.isInitialized) return
        if (skillPanelController.isPopupShowing()) {
            skillPanelController.showSkills(composeBar, skills, latestSkillQuery, routeLinkType)
        }
    }

    private fun observeRenderGate(seq: Long) {
        // Drops the previous round's viewport state before the new render
        renderUpdateGate.renderIfNewer(seq) {
            // The pending snapshot is cancelled and any fling stopped before the adapter is
            // emptied.
            roundTopScroll.cancelSnapshot()
            rvMessages.stopScroll()
            outboundViewportRoundId = null
            scrollPolicy.onRoundCleared()
            chatRoundsAdapter.clear()
            true
        }
    }

    private var outboundViewportRoundId: String? = null

    private var scrollGeneration: Int = 0

    private fun observeOutboundViewport(outboundViewportRoundId: String?) {
        if (outboundViewportRoundId == null) return
        // Each outbound round bumps the generation, so scroll work from an earlier round can be
        // told apart.
        scrollGeneration++
        stopStreamingFollow()
        userScrollInProgress = false
        scrollPolicy.unlockScroll()

        // A snapshot is captured only when the adapter has at least one round (roundsEndPosition
        // >= 0) and the list is on screen.
        roundTopScroll.captureSnapshot(hasRounds = chatRoundsAdapter.roundsEndPosition >= 0 && rvMessages.isShown)
        historyViewportPositioning = true

        // The parameter shadows the field, so `this.` is needed to store it.
        this.outboundViewportRoundId = outboundViewportRoundId
        scrollPolicy.startRound(outboundViewportRoundId)

        // The spacer gets the list's inner height. For example, height 2000 with paddings 100 and
        // 200 gives 1700. Before layout the height is 0, so the spacer is 0.
        val theoreticalHeight = (rvMessages.height - rvMessages.paddingTop - rvMessages.paddingBottom).coerceAtLeast(0)
        chatRoundsAdapter.showSpacer(theoreticalHeight)

        // Scrolling happens here only if the round is already in the adapter.
        if (chatRoundsAdapter.findRoundStart(outboundViewportRoundId) != null) {
            executeScrollDecision(scrollPolicy.nextAction(listOf(outboundViewportRoundId)))
        }

        viewModel.clearErrorMessage()
    }

    private fun observePermissionCard(card: PermissionCardData?) {
        if (card != null) {
            // Showing a permission card ends any streaming reply.
            viewModel.cancelStreaming()
            UtTrackManager.trackExposure(":::accio_message.approval_exp", emptyMap())
            // One card view is created lazily and reused. Later cards only rebind it.
            var view = permissionCardView
            if (view == null) {
                view = PermissionCardView(this)
                flPermissionCard.addView(view)
                permissionCardView = view
            }
            view.bind(card)
            flPermissionCard.visibility = View.VISIBLE
        } else {
            flPermissionCard.visibility = View.GONE
        }
    }

    private fun observePendingPermissions(pending: List<PermissionRequestStore.PermissionRequest2>) {
        if (pending.isEmpty()) {
            // The banner view is kept for reuse, only hidden.
            pendingPermissionBannerView?.hide()
            flPendingPermissionBanner.visibility = View.GONE
        } else {
            var banner = pendingPermissionBannerView
            if (banner == null) {
                banner = PendingPermissionBannerView(this)
                // The navigation listener is set only once, when the banner is first created.
                banner.setOnNavigateToConversation { targetCid ->
                    val uri = Uri.Builder()
                        .scheme("enalibaba")
                        .authority("aiChat")
                        .appendQueryParameter("conversationId", targetCid)
                        .build()
                    RouteConfig.instance().router().jumpPage(this@AIChatActivity, uri.toString())
                    // The current chat is closed so it does not stay under the newly opened one.
                    finish()
                }
                flPendingPermissionBanner.addView(banner)
                pendingPermissionBannerView = banner
            }
            // The banner shows the first request's conversation alias together with the total
            // count.
            banner.bind(pending.first().conversationIdAlias, pending.size)
            flPendingPermissionBanner.visibility = View.VISIBLE
        }
    }

    private fun observeLinkAction(action: ChatLinkAction?) {
        if (action == null) return
        MarkdownLinkHandler.handleAction(this, action)
        // Clearing after handling keeps the one-shot action from replaying when LiveData
        // re-delivers its last value.
        viewModel.clearAttachmentState()
    }

    private fun observeFileAction(action: FileAction?) {
        if (action == null) return
        when (action) {
            is FileAction.OpenPage -> startActivity(
                FilePreviewActivity.buildIntent(
                    this,
                    action.conversationId,
                    action.fileName,
                    action.requestId,
                    linkType = action.linkType,
                    rootPath = action.rootPath,
                    path = action.path,
                )
            )

            is FileAction.OpenUrl -> startActivity(
                FilePreviewActivity.buildIntent(
                    this,
                    viewModel.getConversationId(),
                    action.fileName,
                    action.requestId,
                    action.url,
                    linkType = action.linkType,
                )
            )

            is FileAction.Failed -> unnamed.AccioDPLToast.showText(this, action.message)
        }
        // Cleared after every branch, including Failed, so the action fires once.
        viewModel.clearPendingDialog()
    }

    private fun observeImagePreview(image: String?) {
        if (image == null) return
        GalleryLauncher.openSingle(this, imageUrlOrPath = image, isLocalImage = true)
        // Cleared so the image does not reopen on re-observation.
        viewModel.clearArtifactPath()
    }

    private fun observeImageGallery(gallery: ImagePreview?) {
        if (gallery == null) return
        GalleryLauncher.openGallery(this, gallery.imageUrlOrPath, gallery.urls)
        // Same one-shot reset as for single images.
        viewModel.clearImageArtifact()
    }

    private fun onFollowUpTapped(suggestion: String) {
        if (suggestion.isEmpty()) return
        composeBar.setText(suggestion)
        composeBar.requestFocusAndShowKeyboard()
    }

    private fun onMessageShareTapped(messageId: String, callback: (Boolean) -> Unit) {
        viewModel.requestShareUrl(messageId) { result ->
            result.onSuccess { url ->
                presentSystemShare(url)
                // The callback reports whether the share sheet was reached.
                callback(true)
            }
            result.onFailure {
                showShareFailedToast()
                callback(false)
            }
        }
    }

    private fun onModeClicked() {
        // When the device is offline, the sheet is not shown at all.
        if (!viewModel.isDeviceOnline()) {
            AccioDPLToast.showText(this, getString(R.string.work_permission_device_offline_toast))
            return
        }
        // An unknown mode opens the sheet with bypass off.
        val bypassSandbox = viewModel.bypassSandboxEnabled.value ?: false
        PermissionSheet.show(composeBar.modeButton(), bypassSandbox) { selected ->
            viewModel.updatePermissionMode(
                selected,
                { AccioDPLToast.showText(this, getString(R.string.work_permission_device_offline_toast)) },
                { msg -> AccioDPLToast.showText(this, msg) },
            )
        }
    }

    private fun onUserQueryCopyTapped(content: String, messageId: String?) {
        // If the guard refuses, there is neither a tracking event nor a toast.
        if (!CopyGuard.check(this, "message", content)) return
        AnalyticsReporter.reportCopyClick(viewModel.getConversationId(), messageId, "user", "long_press")
        unnamed.AccioDPLToast.showText(this, getString(R.string.work_copied))
    }

    private fun onUserQueryRequestIdCopyTapped(requestId: String?) {
        if (!CopyGuard.check(this, "requestId", requestId)) return
        unnamed.AccioDPLToast.showText(this, getString(R.string.work_copied))
    }

    private fun onUserQueryRetryTapped(message: UserQuery) {
        val msg = message.message
        val content = msg.getContent()
        val attachments = msg.getAttachments() ?: emptyList()
        // A message with blank text and no attachments is not retried.
        if (content.isBlank() && attachments.isEmpty()) return
        val skillNames = ContentReferenceParser.extractSkillNames(content)
        val allSkills = viewModel.messageItems.value ?: emptyList()
        // Skill names are resolved to ids through messageItems. Names with no match are dropped.
        val skills = skillNames.mapNotNull { name ->
            allSkills.find { it.name == name }?.id
        }
        val plugins = ContentReferenceParser.extractPluginIds(content)
            .takeIf { it.isNotEmpty() }
        AnalyticsReporter.reportRetryClick(
            viewModel.getConversationId(), msg.getMessageId() ?: "",
            attachments.isNotEmpty(), skills.size, plugins?.size ?: 0,
        )
        viewModel.retryMessage(content, attachments, skills, plugins)
    }

    companion object
}
