package com.galnetra.work.aichat

import android.alibaba.support.analytics.UTPageTrackInfo
import android.alibaba.support.base.activity.ParentBaseActivity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.nirvana.core.bus.route.annotation.RouteScheme
import android.nirvana.core.bus.route.c
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.galnetra.android.app.R
import com.galnetra.work.aichat.feedback.MessageFeedbackDialog
import com.galnetra.work.aichat.model.ChatPageState
import com.galnetra.work.aichat.paymentguide.QuotaBubbleManager
import com.galnetra.work.aichat.route.AIChatRoute
import com.galnetra.work.aichat.view.ChatRecyclerView
import com.galnetra.work.connectors.ConnectorBindingController
import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.store.ConversationRepository
import com.galnetra.work.sidebar.SidebarHost
import com.galnetra.work.sidebar.SidebarSettingsLauncher
import com.galnetra.work.sidebar.SidebarVideoTutorials
import com.galnetra.work.widget.ComposeAttachController
import com.galnetra.work.widget.ComposeBar
import com.galnetra.work.widget.ComposeModelPanelController
import com.galnetra.work.widget.ComposeSkillPanelController
import com.galnetra.work.widget.voice.ComposeVoiceController
import java.util.UUID
import kotlinx.coroutines.launch
import unnamed.AnalyticsReporter
import unnamed.PageTransitionHelper
import unnamed.SidebarManager

@RouteScheme(scheme_host = ["aiChat", "accioworkchat"])
class AIChatActivity : ParentBaseActivity(), SidebarHost, SidebarSettingsLauncher {
    companion object

    private lateinit var rvMessages: ChatRecyclerView
    internal lateinit var composeBar: ComposeBar
    private lateinit var swipeRefresh: androidx.swiperefreshlayout.widget.SwipeRefreshLayout
    private var voiceController: ComposeVoiceController? = null
    private var connectorBindingController: ConnectorBindingController? = null

    internal lateinit var routeLinkType: RcLinkType
    private lateinit var scrollPolicy: ChatScrollState
    private var pageDiagnostics: ChatPageDiagnostics? = null

    private lateinit var roundTopScroll: PageTransitionHelper
    private lateinit var attachController: ComposeAttachController
    private lateinit var skillPanelController: ComposeSkillPanelController
    private lateinit var modelPanelController: ComposeModelPanelController

    // Removed from the message list in onDestroy.
    private lateinit var historyRenderPreDrawListener: ViewTreeObserver.OnPreDrawListener

    // ====== Playback lifecycle ======
    private var pendingNotificationRoute: AIChatRoute? = null
    private var playbackResumed = false
    private var playbackFrameScheduled = false
    private var lastPlaybackFrameAt = 0L
    private lateinit var playbackFrame: Runnable

    internal var chatRoute: AIChatRoute? = null

    private var messageFeedbackDialog: MessageFeedbackDialog? = null

    /** Receives the sourcing inquiry broadcast. */
    private lateinit var sourcingInquiryReceiver: BroadcastReceiver

    // ====== Views ======
    private lateinit var tvTaskName: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Diagnostics are optional: a failure while creating them is swallowed, leaving null, so
        // every later use goes through a safe call and the page still opens.
        pageDiagnostics = runCatching {
            ChatPageDiagnostics.create(
                activity = this,
                restoredFromSavedState = savedInstanceState != null,
            )
        }.getOrNull()
        // Any failure during setup is reported to diagnostics and then rethrown, so the crash
        // still propagates instead of leaving a half-built page.
        try {
            super.onCreate(savedInstanceState)
            pageDiagnostics?.recordStage("super_created")
            setContentView(R.layout.activity_ai_chat)
            setupChatSidebar()
            pageDiagnostics?.attachRoot(findViewById(R.id.ll_root))
            pageDiagnostics?.recordStage("content_inflated")
            // Unregistered in onDestroy; this registration and that call must stay paired.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                sourcingInquiryReceiver,
                IntentFilter("com.galnetra.work.ACTION_SOURCING_INQUIRY"),
            )

            val route = AIChatRoute.fromIntent(intent)
            pageDiagnostics?.recordRoute(route)

            chatRoute = route
            routeLinkType = route.getLinkType()
            val conversationIdValue = route.getConversationId()
            // Entering an existing conversation.
            if (!conversationIdValue.isNullOrBlank()) {
                scrollPolicy.onRoundCleared()
            }
            setupSystemBars()
            initChatBackground()
            compactEdgeToEdge()
            pageDiagnostics?.recordStage("window_configured")

            initViews()

            // Keep the sidebar dot in sync; lifecycleScope cancels these collectors in onDestroy.
            lifecycleScope.launch {
                SidebarManager.eventFlow.collect { refreshSidebarMenuDot() }
            }

            lifecycleScope.launch {
                SidebarVideoTutorials.observeChanges().collect { refreshSidebarMenuDot() }
            }
            pageDiagnostics?.recordStage("views_initialized")
            renderChatPageState(ChatPageState.CONTENT)
            applyTitleBar(route)

            // Notification entry: hide the composer and disable pull-to-refresh while the
            // conversation is prepared from the notification.
            if (route.getDeviceId() != null) {
                // INVISIBLE rather than GONE keeps the composer's space in the layout while it is
                // hidden.
                composeBar.visibility = View.INVISIBLE
                swipeRefresh.isEnabled = false
                prepareNotificationConversation(route)
            } else {
                initializeConversation(route)
            }
        } catch (error: Throwable) {
            pageDiagnostics?.reportException(error)
            throw error
        }
    }

    /**
     * Most fields are lateinit and set inside onCreate, which may throw partway, so view and
     * controller teardown is guarded by isInitialized checks.
     */
    override fun onDestroy() {
        connectorBindingController?.cancelPendingWork()
        viewModel.setInterceptor(null)
        connectorBindingController = null
        if (::roundTopScroll.isInitialized) {
            roundTopScroll.release()
        }
        // Only a real finish cancels the pending first turn; a configuration change keeps it.
        if (isFinishing) {
            viewModel.cancelPendingFirstTurn()
        }
        pageDiagnostics?.destroy()
        pageDiagnostics = null
        if (::rvMessages.isInitialized) {
            rvMessages.viewTreeObserver.removeOnPreDrawListener(historyRenderPreDrawListener)
        }
        AnalyticsReporter.clearSentEvents()
        // Sidebar dot collectors are cancelled together with lifecycleScope.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sourcingInquiryReceiver)
        if (::attachController.isInitialized) {
            attachController.dismissPopup()
        }
        if (::skillPanelController.isInitialized) {
            skillPanelController.dismissPopup()
        }
        if (::modelPanelController.isInitialized) {
            modelPanelController.dismissSheet()
        }
        voiceController?.let { controller ->
            controller.destroy()
        }
        messageFeedbackDialog?.dismiss()
        messageFeedbackDialog = null
        getNotificationGuideDialog().onHostDestroy()
        getNotificationGuideBar().onHostDestroy()
        super.onDestroy()
        // Read after super.onDestroy; an empty id means there is no conversation, so no cache
        // write is scheduled.
        val cid = viewModel.getConversationId()
        if (cid.isNotEmpty()) {
            ConversationRepository.scheduleCacheWrite(cid)
        }
    }

    override fun onPause() {
        roundTopScroll.stop()
        rvMessages.stopScroll()
        finishHistoryViewportPositioning()
        stopStreamingFollow()
        // Clearing the flags and removing the posted frame stops playback while paused, and lets
        // schedulePlaybackFrame post a new frame on resume.
        playbackResumed = false
        rvMessages.removeCallbacks(playbackFrame)
        playbackFrameScheduled = false
        // Passes the configuration-change flag so a pause caused by rotation can be told apart
        // from leaving the page.
        viewModel.updateForeground(
            isForeground = false,
            isChangingConfiguration = isChangingConfigurations,
        )
        pageDiagnostics?.onPause()
        tvTaskName.isSelected = false
        super.onPause()
        RemoteEventReporter.resetTrackerState()
        QuotaBubbleManager.hideBubble()
    }

    override fun onResume() {
        pageDiagnostics?.recordStage("resume_enter")
        super.onResume()
        refreshSidebarMenuDot()
        refreshSidebarNotificationUnread()
        playbackResumed = true
        // Reset so the first frame after resuming is not measured against a timestamp from before
        // the pause.
        lastPlaybackFrameAt = 0L
        viewModel.updateForeground(
            isForeground = true,
            allowAnimationWhileHidden = typewriterEnabled(),
        )
        schedulePlaybackFrame()
        tvTaskName.isSelected = true
        // Cleared before use so a deferred notification route is prepared only once.
        pendingNotificationRoute?.let { route ->
            pendingNotificationRoute = null
            prepareNotificationConversation(route)
        }

        RemoteEventReporter.trackPageView("accio_work_chat")
        pageDiagnostics?.onResume()

        // Mark this conversation as the current one.
        val cid = viewModel.getConversationId()
        if (cid.isNotEmpty()) {
            ConversationRepository.setCurrentConversation(cid)
            // Skip the temporary `pending-` id; only real conversation ids subscribe.
            if (!cid.startsWith("pending-")) {
                ConversationRepository.subscribeConversation(cid)
            }
        }

        updateConnectorBindingContext()
        connectorBindingController?.refreshAccounts()
        showQuotaBubbleIfNeeded(forceRefresh = false)
        getNotificationGuideDialog().onHostResume()
        getNotificationGuideBar().onHostResume()
        pageDiagnostics?.recordStage("resume_complete")
    }

    override fun onStop() {
        pageDiagnostics?.recordStage("stop")
        super.onStop()
        // Only clear when the current conversation is still this activity's.
        val myCid = viewModel.getConversationId()
        val current = ConversationRepository.getCurrentConversationId()
        // && binds tighter than ||: clear when the repository still points at this id, or when
        // both are empty. If another page already set "b" while this one holds "a", it is left
        // alone.
        if (current == myCid || myCid.isEmpty() && current.isNullOrEmpty()) {
            ConversationRepository.setCurrentConversation("")
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        pageDiagnostics?.recordStage(
            stage = "window_focus",
            extra = mapOf("hasFocus" to hasFocus.toString()),
        )
    }

    internal fun showAlibabaAuthConsent() {
        dismissSkillPanelIfShowing()
        startAlibabaAuthorization()
    }

    // ====== SidebarHost ======
    override fun openSettings(context: Context?) {
        SidebarManager.showSettings(this)
    }

    override fun openHome() {
        // Cancelled before leaving, because finish() below ends this page.
        viewModel.cancelPendingFirstTurn()
        closeSidebarImmediately()
        c.j().k().jumpPage(this, "enalibaba://home")
        finish()
    }

    override fun openSidebarMessenger() {
        closeSidebarImmediately()
        c.j().k().jumpPage(this, "enalibaba://home?frag=Messenger")
    }

    override fun openNotifications(context: Context?) {
        c.j().k().jumpPage(this, "enalibaba://msgBoxList?")
    }

    /**
     * A fresh UUID on every call; the page id and track id always share the same value.
     */
    override fun getPageInfo(): UTPageTrackInfo = UTPageTrackInfo("aiChat").apply {
        val id = UUID.randomUUID().toString()
        setPageId(id)
        setPageTrackId(id)
    }

    override fun openSidebar() {
        viewModel.cancelPendingFirstTurn()
        SidebarManager.openSidebar(this)
    }

    /** Delegates to the current sidebar host, if any. */
    override fun refreshSidebarNotificationUnread() {
        SidebarManager.getHost()?.refreshSidebarNotificationUnread()
    }

    override fun sidebarNotificationUnreadCount(): Int {
        // Falls back to 0 when no sidebar host is registered.
        return SidebarManager.getHost()?.sidebarNotificationUnreadCount() ?: 0
    }

    override fun sidebarUnreadBadgeCount(): Int {
        return SidebarManager.getHost()?.sidebarUnreadBadgeCount() ?: 0
    }
}
