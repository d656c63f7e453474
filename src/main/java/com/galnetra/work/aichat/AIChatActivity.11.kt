package com.galnetra.work.aichat

import android.alibaba.support.base.activity.ParentBaseActivity
import android.nirvana.core.bus.route.annotation.RouteScheme
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.view.isVisible
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.artifacts.ArtifactsPanelDialog
import com.galnetra.work.aichat.components.tools.askuser.AskUserFloatPanel
import com.galnetra.work.aichat.components.tools.task.TaskBannerView
import com.galnetra.work.aichat.paymentguide.PaymentGuideBubbleManager
import com.galnetra.work.aichat.paymentguide.QuotaBubbleManager
import com.galnetra.work.aichat.view.ChatRecyclerView
import com.galnetra.work.connectors.ConnectorBindingController
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.auth.ConnectorAuthCoordinator
import com.galnetra.work.session.AccioWorkServices
import com.galnetra.work.sidebar.SidebarHost
import com.galnetra.work.sidebar.SidebarSettingsLauncher
import com.galnetra.work.widget.ComposeBar
import com.galnetra.work.widget.ComposeSkillPanelController
import unnamed.AccioDPLToast
import unnamed.AnalyticsReporter
import unnamed.AskUserItem
import unnamed.ConversationStore
import unnamed.PopupMenu2

@RouteScheme(scheme_host = ["aiChat", "accioworkchat"])
class AIChatActivity : ParentBaseActivity(), SidebarHost, SidebarSettingsLauncher {

    companion object

    private var connectorBindingController: ConnectorBindingController? = null

    private lateinit var rvMessages: ChatRecyclerView
    internal lateinit var composeBar: ComposeBar

    private var streamingFollowScheduled: Boolean = false
    private var streamingFollowFrameAt: Long = 0L
    private var streamingFollowRemainder: Double = 0.0
    /**
     * A single Runnable instance is kept so removeCallbacks can find and cancel the queued frame,
     * since it matches by identity.
     */
    private val streamingFollowFrame = Runnable { runStreamingFollowFrame() }

    private lateinit var linkStatus: View
    private lateinit var taskBannerSlot: FrameLayout
    private lateinit var taskBanner: TaskBannerView
    private lateinit var taskBannerTouchDelegateParent: View
    private lateinit var askUserFloatPanel: AskUserFloatPanel
    private lateinit var skillPanelController: ComposeSkillPanelController
    private var askUserPanelRequestId: String? = null
    private var latestSkillQuery: String = ""

    private val scrollPolicy = ChatScrollState()

    internal lateinit var routeLinkType: RcLinkType

    private var scrollGeneration: Int = 0

    // Any change to the banner's size or expansion state re-targets the touch delegate.
    private fun setupTaskBanner() {
        taskBannerSlot = findViewById(R.id.task_banner_slot)
        taskBanner = findViewById(R.id.task_banner)
        taskBannerTouchDelegateParent = findViewById(R.id.ll_chat_content)
        taskBanner.setOnExpandedChanged { updateTaskBannerTouchDelegate() }
        taskBannerSlot.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateTaskBannerTouchDelegate()
        }
        taskBanner.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateTaskBannerTouchDelegate()
        }
    }

    private fun showArtifactsPanel(source: String) {
        // The list is built once, so the reported count matches the rounds shown in the panel.
        val roundList = viewModel.buildRoundList()
        AnalyticsReporter.reportPanelToggle(viewModel.conversationId, roundList.size, source)
        ArtifactsPanelDialog(
            context = this,
            roundList = roundList,
            onArtifactClick = { ref ->
                AnalyticsReporter.reportArtifactClick(viewModel.conversationId, ref, "panel")
                viewModel.openArtifactPreview(ref)
            },
            callback = viewModel::onArtifactAction,
        ).show()
    }

    // The ask-user panel takes the compose bar's place. Once it is laid out, the list
    // gets bottom padding of the panel's height so the last message stays visible.
    private fun showAskUserPanel(item: AskUserItem) {
        viewModel.arriveSwipeBackCompletion()
        // While the panel is visible, only a repeat of the same request rebinds it. A different
        // request is dropped and does not replace the stored id.
        if (askUserFloatPanel.isVisible) {
            if (askUserPanelRequestId == item.requestId) {
                askUserFloatPanel.bind(item)
            }
            return
        }
        askUserPanelRequestId = item.requestId
        // With adjust-resize, the window shrinks for the keyboard, which keeps the panel above it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        askUserFloatPanel.bind(item)
        askUserFloatPanel.isVisible = true
        composeBar.isVisible = false
        updateTaskBannerVisibility()
        linkStatus.isVisible = false
        askUserFloatPanel.post {
            // The panel may have been hidden or bound to another request before this runs, so the
            // padding is applied only if it still shows the same request.
            if (askUserPanelRequestId != item.requestId || !askUserFloatPanel.isVisible) return@post
            val panelHeight = askUserFloatPanel.height
            // A height of zero means the panel has not been measured yet; padding by zero would
            // leave the last message hidden behind it.
            if (panelHeight <= 0) return@post
            // Without this, rows scrolled into the padded area would be clipped instead of drawing
            // under the panel.
            rvMessages.clipToPadding = false
            rvMessages.setPadding(
                rvMessages.paddingLeft,
                rvMessages.paddingTop,
                rvMessages.paddingRight,
                panelHeight,
            )
            // The counter is bumped and the round id cleared before scrolling, so this scroll goes
            // to the bottom and is not tied to an earlier round.
            scrollGeneration += 1
            scrollPolicy.clearRoundId()
            scrollToBottom()
        }
    }

    private fun showNavMorePopup(anchor: View) {
        val conversationId = viewModel.conversationId
        // A blank id counts as not pinned, and the store is not queried.
        val pinned = !conversationId.isBlank() && ConversationStore.isPinned(conversationId)
        val items = mutableListOf(
            PopupMenu2.Item(
                getString(R.string.work_artifacts_panel_title),
                R.drawable.ic_work_nav_file,
                onClick = {
                    AnalyticsReporter.reportArtifactsEntryClick(viewModel.conversationId)
                    showArtifactsPanel("nav_file")
                },
            ),
            PopupMenu2.Item(
                getString(if (pinned) R.string.work_action_unpin_session else R.string.work_action_pin_session),
                if (pinned) R.drawable.work_unpin_new else R.drawable.work_pin_new,
                onClick = {
                    if (!conversationId.isBlank()) {
                        ConversationStore.togglePin(conversationId)
                        // pinned was read when the menu was built, so the reported action is the
                        // one this tap performs. For example, pinned = true reports "unpin".
                        AnalyticsReporter.reportPinAction(conversationId, if (pinned) "unpin" else "pin")
                    }
                },
            ),
            PopupMenu2.Item(
                getString(R.string.work_action_share_session),
                R.drawable.ic_work_menu_share,
                onClick = { handleShareSession() },
            ),
        )
        // Only a saved conversation can be deleted.
        if (!conversationId.isBlank()) {
            items.add(
                PopupMenu2.Item(
                    getString(R.string.work_action_delete_session),
                    R.drawable.ic_work_delete_session,
                    R.color.work_error_icon,
                ) { handleDeleteSession() },
            )
        }
        moreMenu.setItems(items)
        moreMenu.show(anchor)
        // This reports the pin state as the menu showed it.
        AnalyticsReporter.reportMoreMenuShow(conversationId, pinned)
    }

    private fun showPaymentGuideBubbleIfNeeded() {
        // Nothing is shown if the root view is missing.
        val root = findViewById<ViewGroup>(R.id.ll_root) ?: return
        PaymentGuideBubbleManager.showIfEligible(
            root = root,
            anchorView = composeBar,
            anchorVisibility = android.view.View.GONE,
            onBubbleReady = { bubble -> applyPaymentBubbleListInset(bubble) },
            onBubbleDismiss = { restoreListInsetAfterPaymentBubble() },
        )
    }

    private fun showQuotaBubbleIfNeeded(forceRefresh: Boolean) {
        val root = findViewById<ViewGroup>(R.id.ll_root) ?: return
        // Posting defers the check until the views in the current layout pass have their sizes.
        root.post {
            QuotaBubbleManager.checkAndShow(
                root = root,
                anchorView = composeBar,
                anchorVisibility = android.view.View.GONE,
                forceRefresh = forceRefresh,
                conversationId = viewModel.conversationId,
            )
        }
    }

    // Falls back to the payment guide bubble when no quota bubble was shown.
    private fun showQuotaBubbleThenPaymentGuideIfNeeded() {
        val root = findViewById<ViewGroup>(R.id.ll_root) ?: return
        QuotaBubbleManager.checkAndShow(
            root = root,
            anchorView = composeBar,
            anchorVisibility = android.view.View.GONE,
            forceRefresh = true,
            conversationId = viewModel.conversationId,
        ) { quotaShown ->
            if (!quotaShown) showPaymentGuideBubbleIfNeeded()
        }
    }

    private fun showShareFailedToast() {
        AccioDPLToast.showText(this, getString(R.string.work_share_failed))
    }

    private fun showSkillPanel(query: String) {
        // The panel controller may not have been created yet.
        if (!this::skillPanelController.isInitialized) return
        latestSkillQuery = query
        val skills = viewModel.messageItems.value
        // A null value shows a loading state. A refresh is requested in both cases.
        if (skills != null) {
            skillPanelController.setSkills(skills)
            skillPanelController.showSkills(composeBar, skills, query, routeLinkType)
        } else {
            skillPanelController.showLoading(composeBar, query, routeLinkType)
        }
        viewModel.refreshSkillsForPanel()
    }

    private fun startAlibabaAuthorization(
        canPresent: () -> Boolean = { true },
        onAuthorized: (() -> Unit)? = null,
    ) {
        ConnectorAuthCoordinator.authorize(this, "alibaba", canPresent = canPresent) { result ->
            if (isFinishing || isDestroyed) return@authorize
            when (result) {
                is ConnectorAuthCoordinator.AuthorizationResult.Success -> {
                    // Marking the connector as bound needs canPresent, but the link, accounts and
                    // auth state below are refreshed even when it is false.
                    if (canPresent()) {
                        ConnectorBindingController.markBound(this, "alibaba")
                    }
                    AccioWorkServices.linkCoordinator.onConnectorAuthorized("alibaba")
                    connectorBindingController?.refreshAccounts()
                    alibabaAuthCoordinator.refreshAuthState()
                    onAuthorized?.let {
                        if (canPresent()) {
                            // Access is confirmed asynchronously, so finishing and canPresent are
                            // checked again when the answer comes back.
                            ConnectorAuthCoordinator.confirmAlibabaAccess(this) { accessAvailable ->
                                if (!isFinishing && !isDestroyed && canPresent()) {
                                    if (accessAvailable) {
                                        it()
                                    } else {
                                        AccioDPLToast.showText(
                                            this,
                                            getString(R.string.work_binding_status_unconfirmed),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                is ConnectorAuthCoordinator.AuthorizationResult.Failed -> {
                    AccioDPLToast.showText(this, result.messageText)
                }
                // A cancel shows no message.
                ConnectorAuthCoordinator.AuthorizationResult.Canceled -> Unit
            }
        }
    }

    private fun stopStreamingFollow() {
        // This can run before setup, when the list does not exist yet. The frame state below is
        // reset either way.
        if (this::rvMessages.isInitialized) {
            rvMessages.removeCallbacks(streamingFollowFrame)
        }
        streamingFollowScheduled = false
        // These are cleared so the next follow starts fresh, without the frame time or remainder
        // from an earlier one.
        streamingFollowFrameAt = 0L
        streamingFollowRemainder = 0.0
    }

    private fun syncComposerInsets() {
        // Posted so the compose bar has been laid out before the insets are computed.
        composeBar.post { updateComposerInsets() }
    }
}
