package com.galnetra.work.aichat

import android.alibaba.support.base.activity.ParentBaseActivity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.nirvana.core.bus.route.annotation.RouteScheme
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galnetra.android.app.R
import com.galnetra.work.aichat.auth.ChatAlibabaAuthCoordinator
import com.galnetra.work.aichat.components.markdown.items.text.MarkdownTextView
import com.galnetra.work.aichat.components.tools.askuser.AskUserFloatPanel
import com.galnetra.work.aichat.components.tools.permission.PendingPermissionBannerView
import com.galnetra.work.aichat.components.tools.permission.PermissionCardView
import com.galnetra.work.aichat.components.tools.task.TaskBannerView
import com.galnetra.work.aichat.feedback.MessageFeedbackDialog
import com.galnetra.work.aichat.model.ChatPageState
import com.galnetra.work.aichat.route.AIChatRoute
import com.galnetra.work.aichat.view.ChatRecyclerView
import com.galnetra.work.aichat.view.ChatScrollToBottomView
import com.galnetra.work.connectors.ConnectorBindingController
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.store.AgentStateStore
import com.galnetra.work.sidebar.SidebarHost
import com.galnetra.work.sidebar.SidebarSettingsLauncher
import com.galnetra.work.widget.ComposeAttachController
import com.galnetra.work.widget.ComposeAttachmentItem
import com.galnetra.work.widget.ComposeAttachmentUploader
import com.galnetra.work.widget.ComposeBar
import com.galnetra.work.widget.ComposeExtraAction
import com.galnetra.work.widget.ComposeModelPanelController
import com.galnetra.work.widget.ComposePluginPanelController
import com.galnetra.work.widget.ComposeSkillPanelController
import com.galnetra.work.widget.voice.ComposeVoiceController
import com.alibaba.fastjson.JSON
import unnamed.AlibabaPluginMatcher
import unnamed.AnimationUtil
import unnamed.ChatRoundsAdapter
import unnamed.ContentSlotRouter
import unnamed.ExtraBarState
import unnamed.ExtraItem
import unnamed.GuideBarController
import unnamed.LinkReadinessState
import unnamed.MoreMenu
import unnamed.NotificationGuideDialog
import unnamed.PageTransitionHelper
import unnamed.RevisionGate
import unnamed.ViewHolderManager
import unnamed.fromJson
import unnamed.parseProduct

@RouteScheme(scheme_host = ["aiChat", "accioworkchat"])
class AIChatActivity : ParentBaseActivity(), SidebarHost, SidebarSettingsLauncher {

    companion object {
        private const val MAX_SCROLL_TO_END_PASSES = 12
        private const val PLUGIN_ROUTE_TAG = "AccioWork-PluginRoute"
        private const val PREFETCH_THRESHOLD = 5
        private const val TAG = "AccioWork-AIChatActivity"
    }

    val viewModel: AIChatViewModel by lazy { createViewModel() }

    /**
     * Created on first access; creating it also creates the view model, since it subscribes to
     * plugin changes there.
     */
    private val alibabaAuthCoordinator: ChatAlibabaAuthCoordinator by lazy {
        ChatAlibabaAuthCoordinator(
            appContext = applicationContext,
            scope = lifecycleScope,
            activePluginChanges = viewModel.observeReferencedPluginActive(AlibabaPluginMatcher::matches),
            hooks = this::onAlibabaAuthStateChanged,
        )
    }

    /**
     * Kept as a field so the same observer instance can later be removed from taskLiveData.
     */
    private val taskObserver = Observer<List<AgentStateStore.AgentState>> { tasks ->
        onTasksChanged(tasks)
    }

    /**
     * A single instance is kept because ViewTreeObserver removes listeners by reference.
     */
    private val historyRenderPreDrawListener = ViewTreeObserver.OnPreDrawListener { onHistoryRenderPreDraw() }

    private var latestSkillQuery: String = ""

    private val contentSlotRouter: ContentSlotRouter by lazy { createContentSlotRouter() }
    private lateinit var roundTopScroll: PageTransitionHelper
    private val scrollPolicy = ChatScrollState()
    private val renderUpdateGate = RevisionGate()
    private var appliedKeyboardVisible = false
    private var keyboardLayoutGeneration = 0
    private val keyboardStateResolver = ImeInsetTracker()
    private var navigationBarHeight = 0

    private val viewHolderManager: ViewHolderManager by lazy { createViewHolderManager() }

    /**
     * Not synchronized, so this must only be accessed from one thread.
     */
    private val moreMenu: MoreMenu by lazy(LazyThreadSafetyMode.NONE) { createMoreMenu() }

    private val chatRoundsAdapter: ChatRoundsAdapter by lazy { createChatRoundsAdapter() }

    private val notificationGuideDialog: NotificationGuideDialog by lazy { createNotificationGuideDialog() }

    private val notificationGuideBar: GuideBarController by lazy { createNotificationGuideBar() }

    // 当前约定 key：inquiry_type（product/supplier）+ inquiry_data（JSON 字符串）
    private val sourcingInquiryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast missing either extra is ignored, and an unrecognised inquiry_type does
            // nothing.
            val type = intent.getStringExtra("inquiry_type") ?: return
            val json = intent.getStringExtra("inquiry_data") ?: return
            when (type) {
                "product" -> viewModel.sendSupplierDeal(parseProduct(JSON.parseObject(json)))
                "supplier" -> viewModel.sendSupplierDealPrompt(JSON.parseObject(json).fromJson())
            }
        }
    }

    /**
     * The LiveData currently observed and the cid it was fetched for.
     */
    private var taskLiveData: LiveData<List<AgentStateStore.AgentState>>? = null
    private var taskSubscribedCid: String? = null
    private lateinit var taskBannerSlot: FrameLayout
    private lateinit var taskBanner: TaskBannerView
    private lateinit var taskBannerTouchDelegateParent: View
    private var forwardingTaskBannerTouch = false
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var rvMessages: ChatRecyclerView
    private lateinit var llChatPageState: View
    private lateinit var tvChatPageState: TextView
    private lateinit var btnChatPageRetry: View
    private lateinit var btnScrollToBottom: ChatScrollToBottomView
    private lateinit var tvTaskName: TextView
    internal lateinit var tvDeviceName: TextView
    private lateinit var initialLoadingContainer: View
    private lateinit var alibabaAuthTopBanner: View
    private lateinit var sidebarMenuDotView: View
    private lateinit var conversationOptionBadge: View
    private lateinit var conversationOptionLabel: TextView
    private lateinit var conversationOptionLogo: ImageView
    private lateinit var conversationOptionLogoPlate: View

    private var playbackFrameScheduled = false
    private var playbackResumed = false
    private var playbackScrollPending = false
    private var lastPlaybackFrameAt = 0L
    private var lastStreamingState = false
    private var lastComposeGenerating: Boolean? = null
    private var historyViewportPositioning = false
    private var userScrollInProgress = false
    private var scrollGeneration = 0
    private var outboundViewportRoundId: String? = null
    private var pageDiagnostics: ChatPageDiagnostics? = null

    private inner class PlaybackFrame : Runnable {
        override fun run() {
            // The flag is cleared first so that the reschedule calls inside this run can post the
            // next frame.
            playbackFrameScheduled = false
            if (!playbackResumed || !viewModel.isPlaying()) return
            // Do not mutate adapter data while RecyclerView is inside layout/pre-layout.
            if (rvMessages.isComputingLayout) {
                schedulePlaybackFrame()
                return
            }
            val playingCid = viewModel.getPlaybackCid()
            var hasPlayingView = false
            // Playback is considered on screen only when a laid-out child's adapter item has the
            // playback cid as its render key; the scan stops at the first match.
            for (index in 0 until rvMessages.childCount) {
                val child = rvMessages.getChildAt(index)
                val position = rvMessages.getChildAdapterPosition(child)
                val item = chatRoundsAdapter.itemAt(position)
                if (item?.renderKey == playingCid) {
                    hasPlayingView = true
                    break
                }
            }
            if (hasPlayingView) {
                val now = SystemClock.uptimeMillis()
                // Rendering pending rounds is throttled to one pass per 32 ms, about 31 per
                // second, while fades below still advance on every frame.
                if (now - lastPlaybackFrameAt >= 32L) {
                    lastPlaybackFrameAt = now
                    viewModel.renderPendingRounds()
                    updateReplyPresentation()
                }
                // Every visible MarkdownTextView advances its fade to the same timestamp, so fades
                // stay in step with the throttled render.
                for (index in 0 until rvMessages.childCount) {
                    val child = rvMessages.getChildAt(index) as? MarkdownTextView
                    child?.advanceFade(now)
                }
                schedulePlaybackFrame()
                return
            }
            // The playing round is no longer on screen: finish playback once layout has settled.
            if (!rvMessages.isLayoutRequested && !rvMessages.hasPendingAdapterUpdates()) {
                viewModel.finishPlayback()
                updateReplyPresentation()
            } else {
                schedulePlaybackFrame()
            }
        }
    }

    private inner class StreamingFollowFrame : Runnable {
        override fun run() {
            // The flag is cleared first so that scheduleStreamingFollow can post again from inside
            // this run.
            streamingFollowScheduled = false
            // Following stops when the screen is paused, auto-scroll is off, or history
            // positioning owns the viewport.
            if (!playbackResumed || !scrollPolicy.shouldAutoScroll() || historyViewportPositioning) {
                stopStreamingFollow()
                return
            }
            // Wait for pending layout before reading the viewport.
            if (rvMessages.isLayoutRequested || rvMessages.hasPendingAdapterUpdates()) {
                scheduleStreamingFollow()
                return
            }
            val layoutManager = rvMessages.layoutManager as? LinearLayoutManager ?: return
            val bottomAnchor = layoutManager.findViewByPosition(chatRoundsAdapter.lastItemPosition())
            // With the last item laid out, the exact distance to the end is used. Otherwise, while
            // the list can still scroll down, one viewport height is used so the anchor can come
            // into view.
            val remaining = if (bottomAnchor != null) {
                remainingScrollToEnd()
            } else if (rvMessages.canScrollVertically(1)) {
                // The bottom anchor is not laid out yet; advance by one viewport height.
                rvMessages.height
            } else {
                0
            }
            if (remaining <= 0) {
                stopStreamingFollow()
                return
            }
            val now = SystemClock.uptimeMillis()
            // The first frame after a reset has no previous timestamp, so it assumes a 16 ms
            // frame. Later gaps are clamped to 1–32 ms so a stall cannot produce one large jump.
            val elapsed = if (streamingFollowFrameAt == 0L) {
                16L
            } else {
                (now - streamingFollowFrameAt).coerceIn(1L, 32L)
            }
            streamingFollowFrameAt = now

            // Fractional pixels are carried over to the next frame.
            val desired = ChatScrollState.pixelsForFrame(remaining, elapsed) + streamingFollowRemainder
            // The step never exceeds the remaining distance, so following never scrolls past the
            // end. At 1 px or less, the rest is taken at once and the carry is reset.
            val consume = if (remaining <= 1) remaining else desired.toInt().coerceAtMost(remaining)
            streamingFollowRemainder = if (remaining <= 1) 0.0 else desired - consume
            if (consume > 0) rvMessages.scrollBy(0, consume)

            scheduleStreamingFollow()
        }
    }

    private val playbackFrame: PlaybackFrame = PlaybackFrame()
    private val streamingFollowFrame: StreamingFollowFrame = StreamingFollowFrame()
    private var streamingFollowScheduled = false
    private var streamingFollowFrameAt = 0L
    private var streamingFollowRemainder = 0.0

    // Installs a short-lived item animator for the next layout pass while the list is idle.
    internal fun animateThoughtProcessFold() {
        val animatorEnabled = rvMessages.isShown &&
            AnimationUtil.isAnimatorEnabled(this)
        // The animator is installed only when none is present, so a second fold during the same
        // pass does not replace it. It runs only when the list is visible, idle and animations are
        // enabled.
        if (animatorEnabled && rvMessages.scrollState == RecyclerView.SCROLL_STATE_IDLE &&
            rvMessages.itemAnimator == null
        ) {
            val animator = DefaultItemAnimator().apply {
                // Change animations are off so rebinding a folded round does not cross-fade.
                supportsChangeAnimations = false
                removeDuration = 120L
                moveDuration = 180L
                addDuration = 120L
            }
            rvMessages.itemAnimator = animator
            // The animator is removed right after the next pre-draw, so only this layout pass is
            // animated.
            OneShotPreDrawListener.add(rvMessages, PostAnimatorRunnable(rvMessages, animator, this))
        }
    }

    private val pendingAttachments = mutableListOf<ComposeAttachmentItem>()
    private val uploadStartTimes = mutableMapOf<String, Long>()

    // 去重：已曝光上报过的卡片 key
    private val exposedCardKeys = HashSet<String>()

    private lateinit var askUserFloatPanel: AskUserFloatPanel
    private var askUserPanelRequestId: String? = null

    private var messageFeedbackDialog: MessageFeedbackDialog? = null

    private var permissionCardView: PermissionCardView? = null
    private var pendingPermissionBannerView: PendingPermissionBannerView? = null
    private lateinit var flPermissionCard: FrameLayout
    private lateinit var flPendingPermissionBanner: FrameLayout
    private var chatPageState: ChatPageState = ChatPageState.CONTENT

    private lateinit var linkStatus: View
    private lateinit var linkStatusProgress: View
    private lateinit var linkStatusText: TextView
    private lateinit var linkStatusWarning: View
    private lateinit var linkStatusRetry: TextView
    internal lateinit var composeBar: ComposeBar
    internal lateinit var pluginPanelController: ComposePluginPanelController
    private lateinit var skillPanelController: ComposeSkillPanelController
    private lateinit var modelPanelController: ComposeModelPanelController
    private lateinit var attachmentUploader: ComposeAttachmentUploader
    private var connectorBindingController: ConnectorBindingController? = null
    private var voiceController: ComposeVoiceController? = null
    private lateinit var attachController: ComposeAttachController

    internal var chatRoute: AIChatRoute? = null
    private var pendingNotificationRoute: AIChatRoute? = null
    internal var latestLinkReadiness: LinkReadinessState? = null
    internal var latestVpsSandboxStatus: VpsSandboxStatus? = null

    internal var routeLinkType: RcLinkType = RcLinkType.PC

    /** Whether the notification-permission prompt has already been considered in this screen. */
    private var notificationGuideScheduled = false

    // VPS links show no extra bar; other links show the permission-mode entry.
    private fun applyComposeExtraBar() {
        if (routeLinkType == RcLinkType.VPS) {
            // Insets are synced after each bar state change so the composer layout follows the
            // shown or hidden extra bar.
            composeBar.setExtraBarState(ExtraBarState(false, null, null, null))
            syncComposerInsets()
            return
        }
        val permissionItem = ExtraItem(
            ComposeExtraAction.PERMISSION_MODE,
            getString(R.string.work_default_permission_short),
            R.drawable.ic_work_permission_default,
            ContextCompat.getColor(this, R.color.accio_on_secondary),
            showArrow = true,
        )
        composeBar.setExtraBarState(ExtraBarState(true, null, null, permissionItem))
        syncComposerInsets()
    }
}

// Drops the temporary item animator once the list is still idle and the animator is still installed.
private class PostAnimatorRunnable(
    private val rvMessages: RecyclerView,
    private val animator: DefaultItemAnimator,
    private val owner: AIChatActivity,
) : Runnable {
    override fun run() {
        // The identity check leaves any animator installed after this one untouched. A list that
        // is scrolling keeps the animator.
        if (rvMessages.scrollState == RecyclerView.SCROLL_STATE_IDLE && rvMessages.itemAnimator === animator) {
            rvMessages.itemAnimator = null
            // Redraw so the list repaints without the removed animator.
            rvMessages.invalidate()
        }
    }
}
