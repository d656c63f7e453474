package com.galnetra.work.aichat

import android.alibaba.support.base.activity.ParentBaseActivity
import android.graphics.Rect
import android.nirvana.core.bus.route.annotation.RouteScheme
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galnetra.work.aichat.components.tools.task.TaskBannerView
import com.galnetra.work.aichat.model.ChatHistoryPageState
import com.galnetra.work.aichat.model.ChatPageState
import com.galnetra.work.aichat.view.ChatRecyclerView
import com.galnetra.work.connectors.ConnectorBindingController
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.store.ConversationRepository
import com.galnetra.work.sdk.aichat.store.SessionStatusStore
import com.galnetra.work.sidebar.SidebarHost
import com.galnetra.work.sidebar.SidebarSettingsLauncher
import com.galnetra.work.widget.ComposeBar
import com.galnetra.work.widget.ComposeModelPanelController
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import unnamed.GuideBarController
import unnamed.NotificationGuideDialog
import unnamed.PopupMenu2

@RouteScheme(scheme_host = ["aiChat", "accioworkchat"])
class AIChatActivity : ParentBaseActivity(), SidebarHost, SidebarSettingsLauncher {

    private val scrollPolicy = ChatScrollState()

    private lateinit var rvMessages: ChatRecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var composeBar: ComposeBar
    private lateinit var modelPanelController: ComposeModelPanelController
    private var connectorBindingController: ConnectorBindingController? = null
    private lateinit var taskBannerSlot: FrameLayout
    private lateinit var taskBanner: TaskBannerView
    private lateinit var alibabaAuthTopBanner: View
    private var chatPageState: ChatPageState = ChatPageState.LOADING

    companion object

    private fun initializeConversationGate(retryAction: () -> Unit): Boolean {
        updateConnectorBindingContext()
        val ensureAuthorized = connectorBindingController?.ensureAuthorized(retryAction)
        // With no connector controller there is nothing to authorize, so the gate is treated as
        // passed and the conversation may start.
        return ensureAuthorized ?: true
    }

    private fun observeData() {
        composeBar.setOnAutoFreeEligibilityChanged { isEligible ->
            modelPanelController.setUpgradeEligible(isEligible)
        }
        viewModel.connectorSelection.observe(this) { selection ->
            connectorBindingController?.applySelection(selection)
        }
        viewModel.loading.observe(this) { loading ->
            if (loading == true) {
                // The flag is reset to false before the entry is shown, so a later replay of the
                // same LiveData value does not show the default entry again.
                viewModel.loading.value = false
                connectorBindingController?.showEntryDefault()
            }
        }
        viewModel.agentSelection.observe(this) { option ->
            composeBar.setSourcingAutoFreeAgent(option)
            // The binding context depends on the selected agent, so it is refreshed on every agent
            // change.
            updateConnectorBindingContext()
            composeBar.setAgentHint(option?.name)
        }
        viewModel.agentState.observe(this) { state ->
            renderConversationOptionBadge(state)
        }
        lifecycleScope.launch {
            combine(
                AccioWorkRuntime.deviceState,
                AccioWorkRuntime.statusFlow,
                ::Pair
            )
                .collect { (deviceState, runtimeState) ->
                    val desc = when (runtimeState.name) {
                        "connected" ->
                            getString(com.galnetra.android.app.R.string.work_status_online, deviceState.name)
                        "connecting" -> getString(com.galnetra.android.app.R.string.work_status_connecting)
                        else -> getString(com.galnetra.android.app.R.string.work_status_offline, deviceState.name)
                    }
                    // Sending is allowed only when the device reports presence 1 and its name is
                    // not the placeholder desktop label. A device that is present but still
                    // carries the placeholder name cannot send.
                    composeBar.setCanSend(deviceState.info?.presence == 1 && !isPlaceholderDeviceName(deviceState.name))
                    composeBar.setDeviceDot(runtimeState.name, desc)
                }
        }

        lifecycleScope.launch {
            combine(viewModel.observeConnectorState(), viewModel.vpsSandboxStatus, ::Pair)
                .collect { (linkState, sceneStatus) ->
                    composeBar.setLinkReadiness(linkState)
                }
        }

        viewModel.historyRounds.observe(this) { update ->
            applyHistoryRounds(update)
        }
        viewModel.canSend3.observe(this) { loading ->
            if (::taskBanner.isInitialized) {
                taskBanner.setAgentActive(isTaskAgentActive())
            }
            if (loading) {
                // Pull-to-refresh stays on only while content is shown and more history may
                // remain. A null isLoading counts as "may remain".
                swipeRefresh.isEnabled = chatPageState == ChatPageState.CONTENT &&
                    viewModel.isLoading.value != false
                val sid = viewModel.conversationId
                // Both calls are keyed by the conversation id, so they are skipped until one
                // exists.
                if (!sid.isNullOrEmpty()) {
                    ensureTaskSubscription()
                    ConversationRepository.cancelPendingAsk(sid)
                }
            }
        }
        viewModel.historyPageState.observe(this) { state ->
            when (state) {
                ChatHistoryPageState.Loading -> renderChatPageState(ChatPageState.LOADING)
                ChatHistoryPageState.Error -> renderChatPageState(ChatPageState.ERROR)
                ChatHistoryPageState.Empty -> renderChatPageState(ChatPageState.EMPTY)
                ChatHistoryPageState.Content -> renderChatPageState(ChatPageState.CONTENT)
            }
        }
        viewModel.streamingRoundUpdates.observe(this) { update ->
            applyStreamingRound(update)
        }
        viewModel.previousPageRounds.observe(this) { update ->
            swipeRefresh.isRefreshing = false
            val items = chatRoundsAdapter.prependRounds(update.prependedRounds)
            scrollPolicy.onItemsLoaded(items)
            // The viewport is adjusted only when rows were actually inserted or rounds were
            // rebuilt. An empty page with no rebuild leaves the scroll position untouched.
            if (items > 0 || update.rebuiltRounds != null) {
                prependRoundsKeepingViewport(update.prependedRounds, items, update.rebuiltRounds)
            }
            // Once isLoading is false there are no older pages, so pull-to-refresh is turned off
            // for good.
            if (viewModel.isLoading.value == false) {
                swipeRefresh.isEnabled = false
            }
            updateBottomState()
        }
        viewModel.canSend2.observe(this) { cap -> applyCanSend(this, cap) }
        viewModel.conversationTitle.observe(this) { t -> applyConversationTitle(this, t) }
        viewModel.sendEnabled.observe(this) { on -> applySendEnabled(this, on) }
        ConversationRepository.observeSessions().observe(this) { list -> applySessions(this, list) }
        viewModel.title.observe(this) { t -> applyTitle(this, t) }
        viewModel.connectionEvents.observe(this) { cmd -> applyConnectionItem(this, cmd) }
        viewModel.statusText.observe(this) { status -> applyStatusText(this, status) }
        viewModel.historyLoadingState.observe(this) { loading -> applyHistoryLoading(this, loading) }
        viewModel.messageItems.observe(this) { items -> applyMessageItems(this, items) }
        viewModel.roundCount.observe(this) { count -> applyRoundCount(this, count) }
        viewModel.errorMessages.observe(this) { msg -> applyErrorMessage(this, msg) }
        viewModel.pluginCatalog.observe(this) { agents -> applyPluginCatalog(this, agents) }
        viewModel.chatItems.observe(this) { items -> applyChatItems(this, items) }
        viewModel.urlPreviewState.observe(this) { action -> applyUrlPreview(this, action) }
        viewModel.pluginState.observe(this) { event -> applyPluginState(this, event) }
        viewModel.titleLive.observe(this) { title -> applyTitleLive(this, title) }
        viewModel.sessionLive.observe(this) { event -> applySessionLive(this, event) }
    }

    private fun isMessageEndVisible(): Boolean {
        val endPos = chatRoundsAdapter.messageEndPosition()
        // With no end marker in the adapter there is nothing to scroll to, so the end counts as
        // visible.
        if (endPos < 0) return true
        val lm = rvMessages.layoutManager as? LinearLayoutManager ?: return false
        // If the end row is not laid out it is off screen, so it is not visible.
        val endView = lm.findViewByPosition(endPos) ?: return false
        val rect = Rect()
        lm.getDecoratedBoundsWithMargins(endView, rect)
        // The bottom padding is excluded. An end row hidden behind it does not count as visible.
        val visibleBottom = rvMessages.height - rvMessages.paddingBottom
        return rect.bottom <= visibleBottom
    }

    private fun isPlaceholderDeviceName(name: String): Boolean {
        return name == getString(com.galnetra.android.app.R.string.work_cd_desktop)
    }

    private fun isTaskAgentActive(): Boolean {
        // Either send being enabled or a streaming session counts as the agent being active.
        if (viewModel.sendEnabled.value == true) return true
        val sid = viewModel.conversationId
        return !sid.isNullOrBlank() && SessionStatusStore.isStreaming(sid)
    }

    // Hit-tests only the collapsed part of the banner, measured from the top of its slot.
    private fun isTouchInsideTaskBanner(rawX: Float, rawY: Float): Boolean {
        if (!::taskBanner.isInitialized) return false
        val banner = taskBanner
        // A zero-size banner has not been laid out yet and cannot be hit.
        if (banner.width <= 0 || banner.height <= 0) return false

        val bannerLocation = IntArray(2)
        val slotLocation = IntArray(2)
        banner.getLocationOnScreen(bannerLocation)
        taskBannerSlot.getLocationOnScreen(slotLocation)

        // The bottom edge comes from the slot top plus the collapsed height. For example, a slot
        // at y=300 with a 120px collapsed height accepts touches up to y=420, even when the banner
        // is expanded below that.
        val collapsedBottom = slotLocation[1] + resources.getDimensionPixelSize(
            com.galnetra.android.app.R.dimen.work_task_banner_collapsed_height
        )
        return rawX >= bannerLocation[0] &&
            rawX <= bannerLocation[0] + banner.width &&
            rawY >= bannerLocation[1] &&
            rawY <= collapsedBottom
    }

    private fun moreMenuFactory(activity: AIChatActivity): PopupMenu2 = PopupMenu2(activity)

    private fun notificationGuideBarFactory(activity: AIChatActivity): GuideBarController = GuideBarController(
        activity,
        isDialogVisible = { activity.notificationGuideDialog.isShowing },
        shouldYieldToGuideBar = {
            activity::alibabaAuthTopBanner.isInitialized &&
                activity.alibabaAuthTopBanner.visibility == View.VISIBLE
        },
    )

    private fun notificationGuideDialogFactory(activity: AIChatActivity): NotificationGuideDialog = NotificationGuideDialog(activity) {
        // The guide bar's own visibility depends on whether this dialog is showing, so the
        // dialog's callback refreshes it.
        activity.notificationGuideBar.refresh()
    }
}
