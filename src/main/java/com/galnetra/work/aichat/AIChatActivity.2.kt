package com.galnetra.work.aichat

import android.alibaba.support.base.activity.ParentBaseActivity
import android.graphics.drawable.Drawable
import android.nirvana.core.bus.route.annotation.RouteScheme
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.galnetra.android.app.R
import com.galnetra.work.aichat.auth.ChatAlibabaAuthCoordinator
import com.galnetra.work.aichat.components.tools.task.TaskBannerView
import com.galnetra.work.aichat.model.HistoryRoundsUpdate
import com.galnetra.work.aichat.model.StreamingRoundUpdate
import com.galnetra.work.aichat.route.AIChatRoute
import com.galnetra.work.aichat.view.ChatRecyclerView
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.store.AgentStateStore
import com.galnetra.work.sdk.aichat.store.ConversationRepository
import com.galnetra.work.sdk.aichat.store.RequestStore
import com.galnetra.work.session.AccioWorkSessionGateway
import com.galnetra.work.sidebar.SidebarHost
import com.galnetra.work.sidebar.SidebarSettingsLauncher
import com.galnetra.work.widget.ComposeBar
import com.galnetra.work.widget.ComposeSkillPanelController
import com.galnetra.work.widget.voice.ComposeVoiceController
import kotlinx.coroutines.launch
import unnamed.AnalyticsReporter
import unnamed.ChatRoundAdapterManager
import unnamed.ChatTitleFormatter
import unnamed.ConnectorAuthItem
import unnamed.GuideBarController
import unnamed.KeyRegistry
import unnamed.NotificationGuideDialog
import unnamed.PopupMenu2
import com.galnetra.work.aichat.RenderUpdateGate
import unnamed.RequestDispatcher
import unnamed.RpcResponder
import unnamed.SplitGradientDrawable
import unnamed.ViewHolderManager

@RouteScheme(scheme_host = ["aiChat", "accioworkchat"])
class AIChatActivity : ParentBaseActivity(), SidebarHost, SidebarSettingsLauncher {
    companion object {
    }

    val viewModel: AIChatViewModel by lazy { AIChatViewModel(application, intent) }
    internal lateinit var composeBar: ComposeBar
    private lateinit var rvMessages: ChatRecyclerView
    private lateinit var taskBanner: TaskBannerView
    private lateinit var tvTaskName: TextView
    internal lateinit var tvDeviceName: TextView

    private var taskLiveData: LiveData<List<AgentStateStore.AgentState>>? = null
    private var taskSubscribedCid: String? = null

    private val scrollPolicy = ChatScrollState()
    private val renderUpdateGate = RenderUpdateGate()
    private var appliedKeyboardVisible = false
    private var keyboardLayoutGeneration = 0
    private var notificationGuideScheduled = false
    private var playbackScrollPending = false
    private var historyViewportPositioning = false
    private var voiceController: ComposeVoiceController? = null
    private lateinit var skillPanelController: ComposeSkillPanelController
    private val keyboardStateResolver = ImeInsetTracker()
    private var navigationBarHeight = 0

    /**
     * A single instance is kept so removeObserver can detach exactly what was added.
     */
    private val taskObserver = Observer<List<AgentStateStore.AgentState>> { tasks -> applyTasks(tasks) }

    private val alibabaAuthCoordinator by lazy { ChatAlibabaAuthCoordinator(this) }

    private val notificationGuideDialog by lazy { NotificationGuideDialog(this) }

    private val notificationGuideBar by lazy { GuideBarController(this) }

    private val contentSlotRouter by lazy {
        val router = RequestDispatcher()
        router.register("ui/send-message") { request: RpcResponder ->
            val payload = request.payload
            // A missing or non-string "text" becomes empty, and whitespace-only text trims to
            // empty. Both end as "empty-message".
            val text = (payload.params["text"] as? String)?.trim() ?: ""
            // Only plain text messages are accepted through this slot.
            val hasUnsupportedOptions =
                listOf("attachments", "skill", "modelId", "refCards", "refCardIds").any { key ->
                    when (val value = payload.params[key]) {
                        // An absent key passes. Collections and strings count only when non-empty,
                        // and any other value type, such as a number or boolean, counts as an
                        // unsupported option.
                        null -> false
                        is Collection<*> -> value.isNotEmpty()
                        is String -> value.isNotEmpty()
                        else -> true
                    }
                }
            // Rejects with "host-inactive" unless the activity is resumed and not finishing or
            // destroyed. Only then does it check, in order, the conversation, empty text and extra
            // options, so each request gets exactly one finish reason.
            if (!isFinishing && !isDestroyed && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                if (payload.session.conversationId != viewModel.getConversationId()) {
                    request.finish(false, "conversation-mismatch")
                } else if (text.isEmpty()) {
                    request.finish(false, "empty-message")
                } else if (hasUnsupportedOptions) {
                    request.finish(false, "unsupported-message-options")
                } else {
                    request.finishWith(viewModel.sendMessage(text))
                }
            } else {
                request.finish(false, "host-inactive")
            }
        }
        router
    }

    private val viewHolderManager by lazy { ViewHolderManager() }

    private val moreMenu by lazy {
        PopupMenu2(
            context = this,
        )
    }

    private val chatRoundsAdapter by lazy {
        ChatRoundAdapterManager(getPageInfo(), viewHolderManager)
    }

    private fun applyHistoryRounds(update: HistoryRoundsUpdate) {
        // Read before the update is applied, so this says whether rounds were already on screen
        // before this revision.
        val useBottomFollow = chatRoundsAdapter.roundCount() > 0
        var decision: ChatScrollDecision? = null
        renderUpdateGate.applyRevision(update.revision) {
            val list = update.rounds
            ensureTaskSubscription()
            // A pending ask is cancelled only once this conversation has a real id and at least
            // one round has arrived.
            viewModel.getConversationId().takeIf { it.isNotEmpty() && list.isNotEmpty() }
                ?.let { ConversationRepository.cancelPendingAsk(it) }
            val roundIds = list.map { it.id }
            val planned = scrollPolicy.nextAction(roundIds)
            // Returning false leaves the revision unapplied and the adapter untouched. The
            // decision then stays null and no scroll runs.
            if (planned.readAction() == ChatScrollAction.IGNORE_UPDATE) return@applyRevision false
            chatRoundsAdapter.updateRounds(list)
            decision = planned
            true
        }
        val d = decision
        if (d != null) {
            // With rounds already shown, a bottom scroll is handed to the streaming follow instead of jumping.
            if (!useBottomFollow || historyViewportPositioning ||
                d.readAction() != ChatScrollAction.SCROLL_TO_BOTTOM || !scrollPolicy.shouldAutoScroll()
            ) {
                executeScrollDecision(d)
            } else {
                scheduleStreamingFollow()
            }
        }
        // Runs whether or not the revision was applied.
        schedulePlaybackFrame()
    }

    private fun applyKeyboardState(rootView: View, state: ImeInsetTracker.ImeInsetState, topInset: Int) {
        // Read before onImeChanged, which is given the new visibility and may change the policy's
        // follow state.
        val shouldFollow = scrollPolicy.shouldScrollOnIme()
        // The generation changes only when visibility flips, not when the keyboard height changes
        // while it stays open.
        if (appliedKeyboardVisible != state.isVisible) {
            appliedKeyboardVisible = state.isVisible
            keyboardLayoutGeneration++
        }
        val scrollDecision = scrollPolicy.onImeChanged(state.isVisible)
        composeBar.setKeyboardVisible(state.isVisible)
        // Bottom padding is the IME inset while the keyboard shows, otherwise the fixed resting
        // spacing.
        rootView.setPadding(
            0,
            topInset,
            0,
            if (state.isVisible) state.readBottomInset() else composerRestingBottomInset(),
        )
        syncComposerInsets()
        if (state.isVisible &&
            (scrollDecision.readAction() != ChatScrollAction.NONE || shouldFollow)
        ) {
            postImeBottomAdjustment()
        }
    }

    private fun applyPaymentBubbleListInset(bubble: View) {
        val listContainer = findViewById<ViewGroup>(R.id.fl_chat_list_container) ?: return
        // Posted so the bubble has been measured; before layout its height reads 0.
        bubble.post {
            // 16dp in pixels, rounded to nearest. At density 3.0 this is 48.5, which truncates to
            // 48.
            val bubbleHorizontalMargin = (16 * resources.displayMetrics.density + 0.5f).toInt()
            val required = bubble.height + bubbleHorizontalMargin
            // Captured before the margin change, since shrinking the list can move it off the
            // bottom.
            val shouldFollow = scrollPolicy.shouldFollow()
            (listContainer.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                if (lp.bottomMargin != required) {
                    lp.bottomMargin = required
                    listContainer.layoutParams = lp
                }
            }
            if (shouldFollow) rvMessages.post { executeScrollDecision(ChatScrollDecision.scrollToBottom) }
        }
    }

    private fun applyPermissionModeLabel(bypassSandbox: Boolean) {
        composeBar.setModeLabel(
            getString(
                if (bypassSandbox) R.string.work_full_access_short else R.string.work_default_permission_short,
            ),
            if (bypassSandbox) R.drawable.ic_work_permission_full else R.drawable.ic_work_permission_default,
        )
    }

    private fun applyStreamingRound(update: StreamingRoundUpdate) {
        var needsHistoryRefresh = false
        var applied = renderUpdateGate.applyRevision(update.revision) {
            ensureTaskSubscription()
            val updated = chatRoundsAdapter.updateRoundItems(
                update.roundId,
                update.items,
                update.playbackFrame,
            )
            // False means the adapter does not know this round yet. History is rebuilt first, and
            // then the same revision is tried again.
            needsHistoryRefresh = !updated
            updated
        }
        if (needsHistoryRefresh) {
            // If no history snapshot exists yet, the retry below can fail again and `applied`
            // stays false.
            viewModel.historyRounds.value?.let { applyHistoryRounds(it) }
            applied = renderUpdateGate.applyRevision(update.revision) {
                chatRoundsAdapter.updateRoundItems(
                    update.roundId,
                    update.items,
                    update.playbackFrame,
                )
            }
        }
        if (applied) {
            if (update.playbackFrame) {
                // Playback frames do not scroll right away. The pending flag is sticky until
                // consumed and is set only while animation is enabled.
                playbackScrollPending = playbackScrollPending || chatRoundsAdapter.animationEnabled
            } else {
                scheduleStreamingFollow()
            }
        }
        schedulePlaybackFrame()
    }

    private fun applyTasks(tasks: List<AgentStateStore.AgentState>) {
        taskBanner.setAgentActive(isTaskAgentActive())
        taskBanner.update(tasks)
        updateTaskBannerVisibility()
    }

    private fun applyTitleBar(route: AIChatRoute) {
        val conversationContent = when (route.resolveMode()) {
            AIChatRoute.Mode.HISTORY -> route.title
            AIChatRoute.Mode.NEW_CHAT -> route.question
            AIChatRoute.Mode.EMPTY -> null
        }
        tvTaskName.text = ChatTitleFormatter.format(conversationContent) ?: getString(R.string.work_new_task)
        tvDeviceName.text = resolveDeviceSubtitle(route)
    }

    private fun compactEdgeToEdge() {
        val root = findViewById<View>(android.R.id.content)
        val llRoot = findViewById<View>(R.id.ll_root)
        // Keeps the existing soft-input state bits and replaces only the adjust mode with
        // ADJUST_RESIZE.
        window.setSoftInputMode(
            (window.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE) or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
        )

        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            navigationBarHeight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            val topInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            val imeState = keyboardStateResolver.onImeVisibility(
                imeVisible = imeVisible,
                rawImeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom,
                navigationBarHeight = navigationBarHeight,
            )
            // A null state means no keyboard change to apply. The top inset is still refreshed,
            // and the bottom padding is kept while the keyboard is applied as visible.
            if (imeState != null) {
                applyKeyboardState(llRoot, imeState, topInset)
            } else {
                llRoot.setPadding(
                    0,
                    topInset,
                    0,
                    if (appliedKeyboardVisible) {
                        llRoot.paddingBottom
                    } else {
                        composerRestingBottomInset()
                    },
                )
                syncComposerInsets()
            }
            // Insets are returned unconsumed so child views still receive them.
            insets
        }

        setupKeyboardFallback(llRoot)
    }

    private fun composerRestingBottomInset(): Int =
        resources.getDimensionPixelSize(R.dimen.work_compose_screen_bottom_spacing)

    private fun createChatBackgroundDrawable(): Drawable =
        SplitGradientDrawable(
            ContextCompat.getColor(this, R.color.accio_surface_1),
            ContextCompat.getColor(this, R.color.work_chat_bg_gradient_mid),
            ContextCompat.getColor(this, R.color.work_chat_bg_gradient_end),
        )

    private fun dismissSkillPanelIfShowing() {
        // The controller is lateinit and may not be set up yet when this is called.
        if (this::skillPanelController.isInitialized) {
            skillPanelController.dismissPopup()
        }
    }

    private fun ensureTaskSubscription() {
        val cid = viewModel.getConversationId().takeIf { it.isNotEmpty() } ?: return
        // Placeholder "pending-" ids have no agent data to observe. Subscribing waits for the real
        // id.
        if (cid.startsWith("pending-")) return
        if (cid == taskSubscribedCid) return
        // The old observer is removed first, so only one conversation's tasks ever feed the
        // banner.
        taskLiveData?.removeObserver(taskObserver)
        taskSubscribedCid = cid
        val ld = ConversationRepository.observeConversationAgents(cid)
        // Bound to this activity's lifecycle, so delivery stops when it is destroyed.
        ld.observe(this, taskObserver)
        taskLiveData = ld
    }

    private fun ensureVoiceController(): ComposeVoiceController {
        return voiceController ?: ComposeVoiceController(composeBar, this).also { voiceController = it }
    }

    private fun executeScrollDecision(decision: ChatScrollDecision) {
        when (decision.readAction()) {
            ChatScrollAction.NONE -> {
                rvMessages.visibility = View.VISIBLE
                updateBottomState()
            }
            ChatScrollAction.IGNORE_UPDATE -> Unit
            ChatScrollAction.SCROLL_TO_BOTTOM -> {
                // Suppressed while a round is active, which leaves that round's own positioning in
                // control.
                if (!scrollPolicy.isRoundActive()) scrollToBottom()
            }
            ChatScrollAction.PRESERVE_VIEWPORT -> Unit
            // Without a round id, only the bottom state is refreshed.
            ChatScrollAction.SCROLL_TO_ROUND_TOP -> decision.readRoundId()?.let { scrollRoundToTop(it) }
                ?: updateBottomState()
        }
    }

    private fun finishHistoryViewportPositioning() {
        historyViewportPositioning = false
        rvMessages.postInvalidateOnAnimation()
    }

    private fun handleDeleteSession() {
        // Blank ids do nothing. The delete event is reported when the dialog opens, before the
        // user confirms.
        val cid = viewModel.getConversationId().takeIf { it.isNotBlank() } ?: return
        val linkType = viewModel.linkType
        AnalyticsReporter.reportSessionDelete(cid, linkType.name)
        AlertDialog.Builder(this)
            .setTitle(R.string.work_delete_session_title)
            .setMessage(R.string.work_delete_session_message)
            .setNegativeButton(R.string.work_cancel, null)
            .setPositiveButton(R.string.work_action_delete_session) { _, _ ->
                performDeleteSession(cid, linkType)
            }
            .show()
    }

    private fun handleNotificationGuideStreaming(active: Boolean) {
        if (active) {
            // Scheduled at most once per active stretch. Going inactive resets the flag and clears
            // both the dialog and the bar.
            if (!notificationGuideScheduled) {
                notificationGuideScheduled = true
                notificationGuideDialog.scheduleShow()
            }
        } else {
            notificationGuideScheduled = false
            notificationGuideDialog.cancel()
            notificationGuideBar.dismiss()
        }
    }
}

private fun authorizeConnectorFromCardOnConfirmed(
    host: AIChatActivity,
    requestType: RcLinkType,
    xz: ConnectorAuthItem,
    requestDeviceId: String,
    requestAuthKey: String,
    provider: String,
    gateway: AccioWorkSessionGateway,
) {
    // Tied to the activity's lifecycle scope, so the coroutine is cancelled if the activity is
    // destroyed mid-authorization.
    host.lifecycleScope.launch {
        val success = gateway.authorizeConnector(requestType, provider, host)

        // Drop the result if the user switched conversation or mode before authorization finished.
        if (!authorizeConnectorFromCardIsCurrent(
                host,
                requestDeviceId,
                requestType,
                requestAuthKey,
                gateway,
                xz,
            )
        ) {
            return@launch
        }

        if (success) {
            // The card flow advances only on success, and only after the currency check passed.
            host.viewModel.advanceCardFlowAfterConnect(xz)
        }
    }
}

private fun authorizeConnectorFromCardIsCurrent(
    host: AIChatActivity,
    requestDeviceId: String,
    requestType: RcLinkType,
    requestAuthKey: String,
    gateway: AccioWorkSessionGateway,
    xz: ConnectorAuthItem,
): Boolean {
    if (host.isFinishing || host.isDestroyed) return false
    // An empty id never matches, even if the current conversation id is also empty.
    if (requestDeviceId.isEmpty() || requestDeviceId != host.viewModel.getConversationId()) return false
    if (requestType != host.viewModel.linkType) return false
    // A changed session key for this link type means the request belongs to an older session.
    if (requestAuthKey != gateway.sessionKeyFor(requestType)) return false
    // A dismiss key present in the registry drops the result.
    if (KeyRegistry.containsKey(xz.dismissKeyValue)) return false
    val pendingRequest = RequestStore.findRequest(xz.requestIdValue)
    val pendingConversation = pendingRequest?.conversation
    // No pending request, or one with no conversation, still counts as current. Otherwise its
    // conversation must match the requesting id.
    return pendingConversation == null || pendingConversation == requestDeviceId
}
