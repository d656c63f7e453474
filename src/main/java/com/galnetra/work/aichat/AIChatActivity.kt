/*
 * Runs one chat conversation screen. It binds a message list, a composer with skill, model and
 * plugin panels, attachment uploads, a task banner, an ask-user panel, permission cards and a
 * cloud link strip to AIChatViewModel's LiveData and flows, which observeData subscribes. Round
 * updates pass through a RevisionGate into ChatRoundsAdapter. Every scroll choice goes through
 * ChatScrollState, and a scrollGeneration counter voids posted scroll work once a newer user or
 * programmatic scroll begins. Two per-frame runnables drive typewriter playback and smooth
 * bottom-follow, and they run only while playbackResumed is true, between onResume and onPause.
 * onCreate configures the window and the views first, then either initialises the conversation
 * directly or, for a notification entry, waits until the target device link is ready.
 */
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
import unnamed.ChatItemAdapter
import unnamed.ExtraBarState
import unnamed.ExtraItem
import unnamed.GuideBarController
import unnamed.LinkReadinessState
import unnamed.NotificationGuideDialog
import unnamed.PageTransitionHelper
import unnamed.RevisionGate
import unnamed.ViewHolderManager
import unnamed.fromJson
import unnamed.parseProduct
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import com.galnetra.work.aichat.model.HistoryRoundsUpdate
import com.galnetra.work.aichat.model.StreamingRoundUpdate
import com.galnetra.work.sdk.aichat.store.ConversationRepository
import com.galnetra.work.sdk.aichat.store.RequestStore
import com.galnetra.work.session.AccioWorkSessionGateway
import kotlinx.coroutines.launch
import unnamed.AnalyticsReporter
import unnamed.ChatRoundAdapterManager
import unnamed.ChatTitleFormatter
import unnamed.ConnectorAuthItem
import unnamed.KeyRegistry
import unnamed.PopupWindowMenu
import unnamed.RequestDispatcher
import unnamed.RpcResponder
import unnamed.SplitGradientDrawable
import unnamed.MarkdownTextItem
import unnamed.ThemeUtils
import android.content.ClipData
import android.content.ClipboardManager
import android.util.Log
import androidx.core.view.isVisible
import com.galnetra.work.aichat.view.ChatLinearLayoutManager
import com.galnetra.work.sdk.auth.ConnectorSelection
import unnamed.ToastHelper
import unnamed.UtTrackManager
import com.galnetra.work.link.LinkReadinessPhase
import com.galnetra.work.runtime.AccioWorkRuntime
import unnamed.AccioDPLToast
import unnamed.DplLogger
import unnamed.ModelVO
import unnamed.SessionHolder
import unnamed.Skill
import kotlin.Result
import android.graphics.Rect
import com.galnetra.work.aichat.model.ChatHistoryPageState
import com.galnetra.work.sdk.aichat.store.SessionStatusStore
import kotlinx.coroutines.flow.combine
import android.net.Uri
import android.nirvana.core.bus.route.RouteConfig
import com.galnetra.work.aichat.filepreview.FilePreviewActivity
import com.galnetra.work.sdk.aichat.store.PermissionRequestStore
import unnamed.AskUserItem
import unnamed.ChatLinkAction
import unnamed.ContentReferenceParser
import unnamed.CopyGuard
import unnamed.FileAction
import unnamed.ChatNavigationEvent
import unnamed.GalleryLauncher
import unnamed.ArtifactGalleryState
import unnamed.MarkdownLinkHandler
import unnamed.PermissionItem as PermissionCardData
import unnamed.PermissionSheet
import unnamed.TaskTitleFormatter
import unnamed.UserQuery
import androidx.core.view.doOnPreDraw
import com.galnetra.work.aichat.model.ChatRound
import com.galnetra.work.link.LinkReason
import com.galnetra.work.session.AccioWorkServices
import java.util.concurrent.CancellationException
import unnamed.ConversationCache
import unnamed.ConversationRegistry
import unnamed.SidebarManager
import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter
import unnamed.AuthBannerUpdate
import unnamed.RenderCompleteData
import unnamed.TurnAnchorStore
import unnamed.WorkEventAssets
import android.view.inputmethod.InputMethodManager
import androidx.activity.OnBackPressedCallback
import com.galnetra.android.sliding.CustomDrawerLayout
import com.alibaba.intl.android.material.bar.ImmersionBar
import unnamed.ViewVisibility
import com.galnetra.work.aichat.components.artifacts.ArtifactsPanelDialog
import com.galnetra.work.aichat.paymentguide.PaymentGuideBubbleManager
import com.galnetra.work.aichat.paymentguide.QuotaBubbleManager
import com.galnetra.work.sdk.auth.ConnectorAuthCoordinator
import unnamed.ConversationStore
import android.animation.ValueAnimator
import android.os.Build
import android.view.TouchDelegate
import android.view.accessibility.AccessibilityManager
import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.runtime.vo.AgentVO
import com.taobao.orange.OrangeConfig
import java.util.HashSet
import unnamed.Analytics
import android.annotation.SuppressLint
import android.view.MotionEvent
import androidx.lifecycle.ViewModelProvider
import com.galnetra.work.sdk.aichat.model.UserFeedback
import unnamed.MessageStore
import unnamed.MessageToolbarItem
import unnamed.createChatViewHolderManager
import android.alibaba.support.analytics.UTPageTrackInfo
import android.content.IntentFilter
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.galnetra.work.sidebar.SidebarVideoTutorials
import java.util.UUID

/**
 * The router can open this screen under either scheme host. As SidebarHost, the sidebar calls back
 * into the navigation overrides at the end of the class.
 */
@RouteScheme(scheme_host = ["aiChat", "accioworkchat"])
class AIChatActivity : ParentBaseActivity(), SidebarHost, SidebarSettingsLauncher {
    /**
     * Besides constants, the companion holds handlers that take the activity as an explicit
     * parameter. They are nested inside the class, so they can read and change its private fields
     * and views.
     */
    companion object {
        private const val MAX_SCROLL_TO_END_PASSES = 12
        private const val PLUGIN_ROUTE_TAG = "AccioWork-PluginRoute"
        /**
         * The same threshold appears as the literal 5 in tryPrefetchOlderHistory: older history
         * loads once the first visible position is 5 or lower.
         */
        private const val PREFETCH_THRESHOLD = 5
        /**
         * TAG is used for android.util.Log calls. LOG_TAG, which holds the same text, is used for
         * the DplLogger verbose line in renderAlibabaAuthBanner.
         */
        private const val TAG = "AccioWork-AIChatActivity"
        private const val LOG_TAG = "AccioWork-AIChatActivity"
    
    /**
     * Reloads connectors only when the latest readiness phase is LOST. It does nothing when no
     * readiness state has been recorded or the link is in any other phase. The link strip click in
     * initViews has already switched the strip to its connecting look before calling this.
     */
    private fun onLinkRetryClicked(
      activity: AIChatActivity,
      v: View,
    ) {
      val state = activity.latestLinkReadiness
      if (state?.phase == LinkReadinessPhase.LOST) {
        activity.viewModel.reloadConnectors()
      }
    }
    /**
     * Goes through showAlibabaAuthConsent, so the skill popup is closed before authorization
     * starts.
     */
    private fun onAuthBannerClicked(
      activity: AIChatActivity,
      v: View,
    ) {
      activity.showAlibabaAuthConsent()
    }
    /**
     * Starts Alibaba authorization directly with the default canPresent that always returns true.
     * No skill popup is dismissed and no onAuthorized continuation is given.
     */
    private fun onAuthCoordinatorClicked(
      activity: AIChatActivity,
      v: View,
    ) {
      activity.startAlibabaAuthorization()
    }
    private fun onAuthSettingsClicked(
      activity: AIChatActivity,
      v: View,
    ) {
      activity.showAlibabaAuthConsent()
    }
    /**
     * Same retry as the page-state retry button wired in initViews.
     */
    private fun onRestartSessionClicked(
      activity: AIChatActivity,
      v: View,
    ) {
      activity.viewModel.retryConversation()
    }
    /**
     * Increasing scrollGeneration first voids every posted scroll step that captured the old
     * value, such as scrollToBottom's post, IME adjustments and correction passes. Those steps
     * then cannot undo the jump to the bottom.
     */
    private fun onScrollToBottomClicked(
      activity: AIChatActivity,
      v: View,
    ) {
      activity.scrollGeneration++
      activity.roundTopScroll.restoreViewport()
      // Clearing this flag switches off ChatLinearLayoutManager's anchor condition, which reads
      // it.
      activity.userScrollInProgress = false
      // Stops an ongoing fling, which would otherwise keep moving the list after the jump.
      activity.rvMessages.stopScroll()
      // Reports the viewport as at the end and moving downward, so the policy resumes following
      // new content.
      activity.scrollPolicy.onScroll(true, true)
      // Sent as a decision rather than calling scrollToBottom directly: executeScrollDecision
      // skips the bottom scroll while a sent round is active and keeps that round's top in view.
      activity.executeScrollDecision(ChatScrollDecision.scrollToBottom())
    }
    /**
     * Near the bottom, atBottom is first refreshed from the real end position, then scrolling is
     * locked. Anywhere else it is unlocked.
     */
    private fun onScrollToggle(
      activity: AIChatActivity,
      isNear: Boolean,
    ) {
      if (isNear) {
        activity.scrollPolicy.atBottom = activity.isMessageEndVisible()
      }
      if (isNear) activity.scrollPolicy.lockScroll() else activity.scrollPolicy.unlockScroll()
    }
    /**
     * Reacts only to height changes. A view moving from 0..600 to 100..700 keeps height 600 and
     * triggers nothing, while 0..600 to 0..500 re-syncs the composer insets.
     */
    private fun onLayoutChangeInsets(
      activity: AIChatActivity,
      v: View,
      left: Int,
      top: Int,
      right: Int,
      bottom: Int,
      oldLeft: Int,
      oldTop: Int,
      oldRight: Int,
      oldBottom: Int,
    ) {
      if (bottom - top != oldBottom - oldTop) {
        activity.syncComposerInsets()
      }
    }
    /**
     * openSidebar also releases the view model's pending first turn before the drawer opens.
     */
    private fun onSidebarClicked(
      activity: AIChatActivity,
      v: View,
    ) {
      activity.openSidebar()
    }
    /**
     * True only when no programmatic history positioning is running and the scroll policy is
     * neither restoring nor adjusting.
     */
    private fun isScrollIdleForLayout(activity: AIChatActivity): Boolean =
      !activity.historyViewportPositioning &&
        !activity.scrollPolicy.isRestoring() &&
        !activity.scrollPolicy.isAdjusting()
    /**
     * Makes the list visible, clears the positioning flag (which also requests a redraw) and then
     * refreshes atBottom and the scroll button.
     */
    private fun finishHistoryReveal(activity: AIChatActivity) {
      activity.rvMessages.visibility = android.view.View.VISIBLE
      activity.finishHistoryViewportPositioning()
      activity.updateBottomState()
    }
    /**
     * Acts only when the view's bottom edge moved up, for example when the keyboard shrinks the
     * window. The work is posted so it reads the list after the new layout.
     */
    private fun onLayoutChangeAnchor(
      activity: AIChatActivity,
      v: View,
      left: Int,
      top: Int,
      right: Int,
      bottom: Int,
      oldLeft: Int,
      oldTop: Int,
      oldRight: Int,
      oldBottom: Int,
    ) {
      if (bottom < oldBottom) {
        activity.rvMessages.post {
          // When not following the bottom, the focused item is kept in view rather than jumping to
          // the end.
          if (!activity.scrollPolicy.shouldFollow) {
            val focused = activity.rvMessages.findFocus()
            if (focused != null) {
              // Walk up to the direct child of the list that holds the focused view.
              var target: android.view.View = focused
              // Stops at the list's direct child, or at the first ancestor whose parent is not a
              // View when the focus is outside the list. The check below tells these two cases
              // apart.
              while (target.parent != activity.rvMessages && target.parent is android.view.View) {
                target = target.parent as android.view.View
              }
              if (target.parent == activity.rvMessages) {
                // A one-pixel strip along the child's bottom edge. Requesting it on screen scrolls
                // only far enough to show that edge. Passing immediate as false lets the list
                // scroll smoothly.
                val rect =
                  android.graphics.Rect(
                    0,
                    target.height - 1,
                    target.width,
                    target.height,
                  )
                activity.rvMessages.requestChildRectangleOnScreen(target, rect, false)
              }
            }
          } else {
            activity.executeScrollDecision(ChatScrollDecision.scrollToBottom())
          }
        }
      }
    }
    /**
     * Pull-to-refresh handler. With no older history, the spinner stops and pull-to-refresh is
     * disabled for good.
     */
    private fun onSwipeStateChanged(activity: AIChatActivity) {
      if (!activity.viewModel.canLoadMoreHistory()) {
        activity.swipeRefresh.setRefreshing(false)
        activity.swipeRefresh.setEnabled(false)
      } else {
        // The skip is registered before the load starts, so the list change produced by the load
        // does not trigger a scroll decision. A load that does not start clears it again through
        // onItemsLoaded(0).
        activity.scrollPolicy.skipNextUpdate()
        if (!activity.viewModel.loadPreviousPage()) {
          activity.scrollPolicy.onItemsLoaded(0)
          activity.swipeRefresh.setRefreshing(false)
        }
      }
    }
    /**
     * The composer's real send. It refreshes the generating state, then refuses to send while a
     * reply is streaming or while the conversation has open requests in RequestStore.
     */
    private fun onSubmitText(
      activity: AIChatActivity,
      text: String,
    ) {
      activity.updateReplyPresentation()
      if (activity.viewModel.isResponding()) return
      if (RequestStore.listForConversation(activity.viewModel.getConversationId()).isNotEmpty()) return
      // Only uploaded attachments become message attachments. Failed or still-loading items are
      // left out here.
      val imageUrls = activity.pendingAttachments.filter { it.isUploaded }.map { it.toAttachment() }
      val connectorIds = activity.viewModel.resolveConnectorOptions()
      DplLogger.logDebug("AccioWork-PluginRoute", "onSubmit: referencedIds=$connectorIds cid=${activity.viewModel.getConversationId()}")
      val skillIds = activity.composeBar.selectedSkillIds()
      // Snapshots of the attachments and model, taken together with text, skills and connectors,
      // are compared in the callback below.
      val attachmentsSnapshot = activity.pendingAttachments.toList()
      val modelSnapshot = activity.viewModel.selectedModel.value?.id
      // The trailing lambda runs whenever the view model calls it. It resubmits through the
      // composer only when text, attachments, skills, connector ids and model id all still equal
      // what was sent. Any edit in between cancels the resubmit.
      val sent = activity.viewModel.sendMessage(
        content = text,
        attachments = imageUrls,
        skills = skillIds,
        referencedPluginIds = connectorIds,
      ) {
        // Resubmit only if the composer still holds exactly what was sent.
        if (activity.composeBar.buildFinalQuery() != text ||
          activity.pendingAttachments != attachmentsSnapshot ||
          activity.composeBar.selectedSkillIds() != skillIds ||
          activity.viewModel.resolveConnectorOptions() != connectorIds ||
          activity.viewModel.selectedModel.value?.id != modelSnapshot
        ) {
          return@sendMessage
        }
        activity.composeBar.submit()
      }
      // When the view model did not accept the message, the composer keeps its text and
      // attachments so the user can try again.
      if (!sent) return
      // The shared list is cleared in place and pushed to the bar as empty before the text is
      // cleared and the keyboard hidden.
      activity.pendingAttachments.clear()
      activity.composeBar.setAttachments(activity.pendingAttachments)
      activity.composeBar.clear()
      activity.composeBar.clearInputFocusAndHideKeyboard()
    }
    /**
     * Removes every item with the id and re-renders the bar. Unlike the composer's own remove
     * callback in initViews, no upload is cancelled here.
     */
    private fun removeAttachment(
      activity: AIChatActivity,
      itemId: String,
    ) {
      activity.pendingAttachments.removeAll { it.id == itemId }
      activity.composeBar.setAttachments(activity.pendingAttachments)
    }
    private fun clearAttachments(activity: AIChatActivity) {
      activity.pendingAttachments.clear()
      activity.composeBar.setAttachments(activity.pendingAttachments)
    }
    /**
     * Reads accountKey from SessionHolder's current session on each call.
     */
    private fun currentSessionKey(): String = SessionHolder.current().accountKey
    /**
     * The popup controller is lateinit and assigned in initViews, so the dismiss is guarded.
     */
    private fun clearSkillPanel(activity: AIChatActivity) {
      if (activity::skillPanelController.isInitialized) {
        activity.skillPanelController.dismissPopup()
      }
    }
    private fun onSkillQueryChanged(
      activity: AIChatActivity,
      query: String,
    ) {
      // showSkillPanel stores the query in latestSkillQuery, which later decides whether the popup
      // stays open after a send.
      activity.showSkillPanel(query)
    }
    private fun onSkillInserted(
      activity: AIChatActivity,
      skill: Skill,
    ) {
      activity.composeBar.insertSkill(skill)
    }
    /**
     * Reports the stop first. While a reply is streaming, the stream is stopped. Otherwise
     * renderPlayback(true) is called instead.
     */
    private fun onRefreshRequested(activity: AIChatActivity) {
      AnalyticsReporter.reportMessageStop(activity.viewModel.getConversationId())
      // When no reply is streaming, playback is rendered instead of stopping the stream.
      if (activity.viewModel.streamingState.value == true) {
        activity.viewModel.stopStreaming()
      } else {
        activity.viewModel.renderPlayback(true)
      }
      activity.updateReplyPresentation()
    }
    private fun onModelSelected(
      activity: AIChatActivity,
      selection: ModelVO,
    ) {
      activity.viewModel.selectModel(selection)
    }
    /**
     * Dismisses the skill popup and the keyboard before voice input starts. The voice controller
     * is created on the first call and reused afterwards.
     */
    private fun onVoiceClicked(activity: AIChatActivity) {
      activity.dismissSkillPanelIfShowing()
      activity.composeBar.clearInputFocusAndHideKeyboard()
      activity.ensureVoiceController().startVoiceInput()
    }
    private fun onAuthConsentRequested(activity: AIChatActivity) {
      activity.showAlibabaAuthConsent()
    }
    /**
     * Does nothing while connectorBindingController is null, which is the case before initViews
     * and after onDestroy. Sending is blocked while an Alibaba selection is still required.
     */
    private fun syncConnectorSelection(activity: AIChatActivity) {
      activity.connectorBindingController?.let { controller ->
        activity.viewModel.setSendEnabledFlag(!controller.isAlibabaSelectionRequired())
        // Passes false as the second argument, while applyConnectorSelection passes true for a
        // selection the controller applies.
        activity.viewModel.updateConnectorSelection(
          controller.buildSelection(), false,
        )
      }
    }
    private fun applyConnectorSelection(
      activity: AIChatActivity,
      selection: ConnectorSelection,
    ) {
      activity.viewModel.updateConnectorSelection(selection, true)
    }
    /**
     * Completes the panel's request with the connector ids resolved after the change. A failure
     * keeps its exception in the Result and also shows a user message.
     */
    private fun onPluginSetBinding(
      activity: AIChatActivity,
      pluginId: String,
      selected: Boolean,
      _current: Set<Long>,
      complete: (Result<Set<String>?>) -> Unit,
    ) {
      activity.viewModel.setPluginBinding(
        pluginId = pluginId,
        enabled = selected,
      ) { result ->
        complete(
          result.map {
            activity.viewModel.resolveConnectorOptions().toSet()
          },
        )
        result.exceptionOrNull()?.let {
          AccioDPLToast.showText(
            activity,
            AccioWorkRuntime.toUserMessage(it),
          )
        }
      }
      // Runs right after the request is issued and does not wait for the binding callback.
      activity.updateConnectorBindingContext()
    }
    private fun onAttachClicked(
      activity: AIChatActivity,
      anchor: View,
    ) {
      // Closes the skill popup so only one composer popup is open at a time.
      activity.dismissSkillPanelIfShowing()
      activity.attachController.toggleMenu(anchor)
    }
    /**
     * Requests a model refresh and then reads the models available now. The current id falls back
     * to "auto" when no model is selected.
     */
    private fun showModelPanel(activity: AIChatActivity) {
      activity.dismissSkillPanelIfShowing()
      activity.viewModel.refreshModelsForPanel()
      val models = activity.viewModel.availableModels()
      val current = activity.viewModel.selectedModel.value?.id ?: "auto"
      activity.modelPanelController.showSheet(activity.composeBar, models, current, activity.routeLinkType)
    }
    /**
     * Toggles the plugin popup. When opening it, plugins are prefetched, the cached list is
     * filtered for the current agent, and the connector ids bound now are marked.
     */
    private fun onPluginPanelToggle(
      activity: AIChatActivity,
      anchor: View,
    ) {
      if (
        activity.pluginPanelController.isPopupShowing()
      ) {
        activity.pluginPanelController.dismissPopup()
      } else {
        activity.dismissSkillPanelIfShowing()
        activity.viewModel.prefetchPluginsForPanel()
        val plugins = activity.viewModel.filterPluginsForAgent(activity.viewModel.cachedPlugins())
        val boundIds = activity.viewModel.resolveConnectorOptions().toSet()
        activity.pluginPanelController.show(
          anchor = activity.composeBar,
          plugins = plugins,
          boundIds = boundIds,
          linkType = activity.routeLinkType,
          requiredPluginIds = activity.viewModel.requiredPluginIds(),
          contextKey = activity.viewModel.pluginScopeKey(),
        )
      }
    }
    private fun handleComposeExtraAction(
      activity: AIChatActivity,
      action: ComposeExtraAction,
    ) {
      // ENVIRONMENT has no action, PERMISSION_MODE opens the permission sheet, PROJECT only shows
      // the unsupported toast, CONNECTION_RETRY reloads connectors, and any other action is
      // ignored.
      when (action) {
        ComposeExtraAction.ENVIRONMENT -> {
        }
        ComposeExtraAction.PERMISSION_MODE -> {
          activity.dismissSkillPanelIfShowing()
          activity.onModeClicked()
        }
        ComposeExtraAction.PROJECT -> {
          AccioDPLToast.showText(
            activity,
            activity.getString(R.string.work_workspace_edit_unsupported_toast),
          )
        }
        ComposeExtraAction.CONNECTION_RETRY -> {
          activity.viewModel.reloadConnectors()
        }
        else -> Unit
      }
    }
    private fun handlePlaceholderAction(
      activity: AIChatActivity,
      action: ComposeBar.PlaceholderAction,
    ) {
      // The placeholder's MODE and PROJECT behave like the matching extra-bar actions. Other
      // placeholder actions are ignored.
      when (action) {
        ComposeBar.PlaceholderAction.MODE -> {
          activity.dismissSkillPanelIfShowing()
          activity.onModeClicked()
        }
        ComposeBar.PlaceholderAction.PROJECT -> {
          AccioDPLToast.showText(
            activity,
            activity.getString(R.string.work_workspace_edit_unsupported_toast),
          )
        }
        else -> Unit
      }
    }
  
        /**
         * Caps scrollToListEndPass at passes 0 through 11, so at most 12 corrective scrolls run
         * before the list is revealed anyway.
         */
        private const val HISTORY_BOTTOM_CORRECTION_PASSES = 12
    
    }
    /**
     * Created on first access from the activity's ViewModelStore, so the same instance survives
     * configuration changes. onDestroy reads it after super.onDestroy.
     */
    val viewModel: AIChatViewModel by lazy { ViewModelProvider(this)[AIChatViewModel::class.java] }
    /**
     * Created on first use, which is initAlibabaAuthState during initializeConversation. It
     * watches whether a referenced plugin matches AlibabaPluginMatcher and pushes banner states to
     * renderAlibabaAuthBanner.
     */
    private val alibabaAuthCoordinator: ChatAlibabaAuthCoordinator by lazy {
        ChatAlibabaAuthCoordinator(
            context = applicationContext,
            scope = lifecycleScope,
            pluginActiveFlow = viewModel.observeReferencedPluginActive(AlibabaPluginMatcher::matches),
            onBannerUpdate = this::renderAlibabaAuthBanner,
        )
    }
    /**
     * Kept as a single instance so ensureTaskSubscription can remove it from the previous
     * conversation's LiveData before observing the next one.
     */
    private val taskObserver = Observer<List<AgentStateStore.AgentState>> { tasks ->
        applyTasks(tasks)
    }
    /**
     * Added in initViews and removed in onDestroy. It returns false to cancel a draw when outbound
     * round spacing has just changed.
     */
    private val historyRenderPreDrawListener = ViewTreeObserver.OnPreDrawListener { onHistoryRenderPreDraw() }
    /**
     * An empty value means no skill query is open. updateSkillTriggerState closes the popup after
     * a send in that case.
     */
    private var latestSkillQuery: String = ""
    /**
     * Handles card requests dispatched through viewHolderManager. Only "ui/send-message" is
     * registered, and every reply goes through request.respond.
     */
    private val contentSlotRouter by lazy {
        val router = RequestDispatcher()
        router.register("ui/send-message") { request: RpcResponder ->
            val payload = request.event
            // A missing or non-string text counts as empty after trimming.
            val text = (payload.body["text"] as? String)?.trim() ?: ""
            // Only plain text messages are accepted through this slot.
            val hasUnsupportedOptions =
                listOf("attachments", "skill", "modelId", "refCards", "refCardIds").any { key ->
                    when (val value = payload.body[key]) {
                        null -> false
                        is Collection<*> -> value.isNotEmpty()
                        is String -> value.isNotEmpty()
                        else -> true
                    }
                }
            // Only a resumed, live screen takes the request. The checks then run in this order:
            // conversation match, non-empty text, unsupported options.
            if (!isFinishing && !isDestroyed && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                if (payload.context.conversationId != viewModel.getConversationId()) {
                    request.respond(false, "conversation-mismatch")
                } else if (text.isEmpty()) {
                    request.respond(false, "empty-message")
                } else if (hasUnsupportedOptions) {
                    request.respond(false, "unsupported-message-options")
                } else {
                    // Replies with the Boolean from sendMessage, sent without attachments.
                    request.respond(viewModel.sendMessage(text, emptyList()))
                }
            } else {
                request.respond(false, "host-inactive")
            }
        }
        router
    }
    /**
     * Assigned in initViews. onDestroy checks initialization before releasing it.
     */
    private lateinit var roundTopScroll: PageTransitionHelper
    /**
     * Decides every scroll action (follow, lock, IME, round top, ignored updates). Several
     * handlers read shouldFollow or shouldAutoScroll from it.
     */
    private val scrollPolicy = ChatScrollState()
    /**
     * The render revision gate. Its lastRevision is compared with the view model's generation
     * before render-complete reports and quota bubbles.
     */
    private val renderUpdateGate = RevisionGate()
    /**
     * The keyboard visibility last applied to the layout. keyboardLayoutGeneration rises only when
     * that value flips, so a posted IME adjustment from an earlier keyboard state is dropped.
     */
    private var appliedKeyboardVisible = false
    private var keyboardLayoutGeneration = 0
    /**
     * Both the window-insets listener and the global-layout fallback feed it. A null result means
     * there is no new state to apply.
     */
    private val keyboardStateResolver = ImeInsetTracker()
    /**
     * The navigation bar's bottom inset, updated by the insets listener and passed to both
     * keyboard paths.
     */
    private var navigationBarHeight = 0
    /**
     * Wires list items to the view model and to this activity's handlers in the order
     * createChatViewHolderManager takes them. Card send requests go through contentSlotRouter.
     */
    private val viewHolderManager: ViewHolderManager by lazy {
        createChatViewHolderManager(
            viewModel::openUrlPreview,
            { product -> viewModel.askAiDeal(product) },
            { supplier -> viewModel.askAboutSupplier(supplier) },
            { text -> viewModel.sendMessage(text, emptyList()) },
            { request -> contentSlotRouter.dispatch(request) },
            ::onMessageShareTapped,
            ::onMessageFeedbackTapped,
            { text, messageId -> onUserQueryCopyTapped(text, messageId) },
            { requestId -> onUserQueryRequestIdCopyTapped(requestId) },
            { userQuery -> onUserQueryRetryTapped(userQuery) },
            { ref ->
                AnalyticsReporter.reportArtifactClick(viewModel.getConversationId(), ref, "card")
                viewModel.openArtifactPreview(ref)
            },
            { cardItem ->
                AnalyticsReporter.reportShowAllClick(viewModel.getConversationId(), cardItem.roundId, cardItem.artifacts.size)
                showArtifactsPanel("show_all")
            },
            viewModel::artifactThumbnailRequest,
            { ref, cardItem ->
                AnalyticsReporter.reportArtifactClick(viewModel.getConversationId(), ref, "card")
                viewModel.openArtifactGallery(cardItem, ref)
            },
            viewModel::getStoredValue,
            viewModel::bindChannel,
        )
    }
    /**
     * Thread-unsafe lazy, since the menu is only built from the nav button's click on the main
     * thread.
     */
    private val moreMenu: PopupWindowMenu by lazy(LazyThreadSafetyMode.NONE) { moreMenuFactory(this) }
    private val chatRoundsAdapter: ChatRoundsAdapter by lazy { ChatRoundAdapterManager(pageInfo, viewHolderManager) }
    /**
     * The dialog and the guide bar refer to each other: the bar asks whether the dialog is
     * showing, and the dialog's callback re-evaluates the bar. Lazy creation lets each factory
     * read the other property without an initialization cycle.
     */
    private val notificationGuideDialog: NotificationGuideDialog by lazy { notificationGuideDialogFactory(this) }
    private val notificationGuideBar: GuideBarController by lazy { notificationGuideBarFactory(this) }
    // 当前约定 key：inquiry_type（product/supplier）+ inquiry_data（JSON 字符串）
    private val sourcingInquiryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val type = intent.getStringExtra("inquiry_type") ?: return
            val json = intent.getStringExtra("inquiry_data") ?: return
            when (type) {
                "product" -> viewModel.askAiDeal(JSON.parseObject(json).parseProduct())
                "supplier" -> viewModel.askAboutSupplier(JSON.parseObject(json).fromJson())
            }
        }
    }
    /**
     * The conversation whose agent states are observed, together with its LiveData, so a switch
     * can detach the old one.
     */
    private var taskLiveData: LiveData<List<AgentStateStore.AgentState>>? = null
    private var taskSubscribedCid: String? = null
    private lateinit var taskBannerSlot: FrameLayout
    private lateinit var taskBanner: TaskBannerView
    private lateinit var taskBannerTouchDelegateParent: View
    private var forwardingTaskBannerTouch = false
    private lateinit var swipeRefresh: androidx.swiperefreshlayout.widget.SwipeRefreshLayout
    /**
     * The message list. Its adapter, layout manager, listeners and padding are set up in
     * initViews, and the ask-user panel and composer insets change its bottom padding later.
     */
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
    /**
     * Makes sure only one PlaybackFrame is posted at a time. It is cleared when the frame starts
     * and in onPause.
     */
    private var playbackFrameScheduled = false
    /**
     * True from onResume until onPause. Both frame runnables and the render-complete reports stop
     * when it is false.
     */
    private var playbackResumed = false
    /**
     * Set by playback-frame updates while adapter animation is on. The next pre-draw consumes it
     * and starts streaming follow.
     */
    private var playbackScrollPending = false
    /**
     * Playback render throttle. It is reset to 0 on resume, so the first frame after resuming
     * renders at once.
     */
    private var lastPlaybackFrameAt = 0L
    /**
     * Lets observeStreaming detect the step from streaming to not streaming.
     */
    private var lastStreamingState = false
    /**
     * Nullable so the first updateReplyPresentation always pushes the generating state to the
     * composer.
     */
    private var lastComposeGenerating: Boolean? = null
    /**
     * True while a programmatic positioning (bottom jump, prepend or sent round) is running.
     * Streaming follow stays off while it is set.
     */
    private var historyViewportPositioning = false
    /**
     * True from a drag until the list is idle again. The layout manager's anchor condition reads
     * it.
     */
    private var userScrollInProgress = false
    private var scrollGeneration = 0
    /**
     * The round just sent, whose top is kept in view with a spacer below it. observeRenderGate
     * clears it.
     */
    private var outboundViewportRoundId: String? = null
    /**
     * Created in onCreate inside runCatching, so a failure leaves it null. Every use is null-safe.
     */
    private var pageDiagnostics: ChatPageDiagnostics? = null
    /**
     * Per-frame driver of typewriter playback for the round that is playing. It keeps rescheduling
     * itself until playback ends or the activity pauses.
     */
    private inner class PlaybackFrame : Runnable {
        override fun run() {
            playbackFrameScheduled = false
            // Ends the chain when paused or when playback has stopped. The flag cleared above lets
            // a later schedule post again.
            if (!playbackResumed || !viewModel.isPlaying()) return
            // Do not mutate adapter data while RecyclerView is inside layout/pre-layout.
            if (rvMessages.isComputingLayout) {
                schedulePlaybackFrame()
                return
            }
            // Looks for a visible child whose item's renderKey equals the playback cid.
            val playingCid = viewModel.getPlaybackCid()
            var hasPlayingView = false
            for (index in 0 until rvMessages.childCount) {
                val child = rvMessages.getChildAt(index)
                val position = rvMessages.getChildAdapterPosition(child)
                val item = chatRoundsAdapter.getChatItem(position)
                if (item?.renderKey == playingCid) {
                    hasPlayingView = true
                    break
                }
            }
            if (hasPlayingView) {
                val now = SystemClock.uptimeMillis()
                // Renders pending rounds at most every 32 ms. With frames at 1000, 1016 and 1033
                // ms, rendering happens at 1000 and 1033, while the fades below advance on every
                // frame.
                if (now - lastPlaybackFrameAt >= 32L) {
                    lastPlaybackFrameAt = now
                    viewModel.renderPendingRounds()
                    updateReplyPresentation()
                }
                for (index in 0 until rvMessages.childCount) {
                    // Only direct children that are MarkdownTextView advance their fade.
                    val child = rvMessages.getChildAt(index) as? MarkdownTextView
                    child?.advanceFade(now)
                }
                schedulePlaybackFrame()
                return
            }
            // The playing round is no longer on screen: finish playback once layout has settled.
            if (!rvMessages.isLayoutRequested && !rvMessages.hasPendingAdapterUpdates()) {
                viewModel.renderPlayback(false)
                updateReplyPresentation()
            } else {
                schedulePlaybackFrame()
            }
        }
    }
    /**
     * Smoothly scrolls toward the end while a reply streams, consuming part of the remaining
     * distance each frame.
     */
    private inner class StreamingFollowFrame : Runnable {
        override fun run() {
            streamingFollowScheduled = false
            // Stops when paused, when the policy no longer auto-scrolls, or during programmatic
            // positioning. stopStreamingFollow also resets the timing state.
            if (!playbackResumed || !scrollPolicy.shouldAutoScroll || historyViewportPositioning) {
                stopStreamingFollow()
                return
            }
            // Wait for pending layout before reading the viewport.
            if (rvMessages.isLayoutRequested || rvMessages.hasPendingAdapterUpdates()) {
                scheduleStreamingFollow()
                return
            }
            // Returns without rescheduling. The scheduled flag is already cleared, so a later
            // scheduleStreamingFollow can post again.
            val layoutManager = rvMessages.layoutManager as? LinearLayoutManager ?: return
            // When the adapter's last item is laid out, remainingScrollToEnd gives the exact
            // distance.
            val bottomAnchor = layoutManager.findViewByPosition(chatRoundsAdapter.lastItemPosition())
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
            // The first frame assumes 16 ms. Later frames clamp the real gap to 1..32 ms, so a 200
            // ms stall counts as 32 and a zero gap never happens.
            val elapsed = if (streamingFollowFrameAt == 0L) {
                16L
            } else {
                (now - streamingFollowFrameAt).coerceIn(1L, 32L)
            }
            streamingFollowFrameAt = now

            // Fractional pixels are carried over to the next frame.
            val desired = ChatScrollState.decayRemaining(remaining.toDouble(), elapsed) + streamingFollowRemainder
            // For example, remaining 100 and desired 12.7 scroll 12 and carry 0.7. A remaining
            // distance of 1 is consumed whole with no carry. coerceAtMost keeps the scroll from
            // passing the end.
            val consume = if (remaining <= 1) remaining else desired.toInt().coerceAtMost(remaining)
            streamingFollowRemainder = if (remaining <= 1) 0.0 else desired - consume
            if (consume > 0) rvMessages.scrollBy(0, consume)

            // Reschedules every time. The loop ends in a later frame once the remaining distance
            // is 0 or a guard fails.
            scheduleStreamingFollow()
        }
    }
    /**
     * Kept as fixed instances so removeCallbacks in onPause and stopStreamingFollow can remove the
     * exact posted runnable.
     */
    private val playbackFrame: PlaybackFrame = PlaybackFrame()
    private val streamingFollowFrame: StreamingFollowFrame = StreamingFollowFrame()
    /**
     * Follow state: whether a frame is posted, the last frame's time and the fractional carry.
     * stopStreamingFollow resets all three.
     */
    private var streamingFollowScheduled = false
    private var streamingFollowFrameAt = 0L
    private var streamingFollowRemainder = 0.0
    // Installs a short-lived item animator for the next layout pass while the list is idle.
    internal fun animateThoughtProcessFold() {
        val animatorEnabled = rvMessages.isShown &&
            AnimationUtil.isAnimatorEnabled(this)
        if (animatorEnabled && rvMessages.scrollState == RecyclerView.SCROLL_STATE_IDLE &&
            rvMessages.itemAnimator == null
        ) {
            // Change animations are off so items whose content changes are not cross-faded; only
            // removals, moves and additions animate.
            val animator = DefaultItemAnimator().apply {
                supportsChangeAnimations = false
                removeDuration = 120L
                moveDuration = 180L
                addDuration = 120L
            }
            rvMessages.itemAnimator = animator
            // PostAnimatorRunnable receives the list, this animator and the activity, and runs
            // once at the next pre-draw.
            OneShotPreDrawListener.add(rvMessages, PostAnimatorRunnable(rvMessages, animator, this))
        }
    }
    /**
     * Attachment items in the composer. The list is changed in place and pushed to composeBar
     * after every change. onSubmitText's snapshot compares it by list equality.
     */
    private val pendingAttachments = mutableListOf<ComposeAttachmentItem>()
    /**
     * Item id to upload start time in ms. Success and failure remove the entry, and only success
     * uses it to compute the cost.
     */
    private val uploadStartTimes = mutableMapOf<String, Long>()
    // 去重：已曝光上报过的卡片 key
    private val exposedCardKeys = HashSet<String>()
    private lateinit var askUserFloatPanel: AskUserFloatPanel
    /**
     * The request the ask-user panel currently shows, or null while hidden. showAskUserPanel's
     * posted work checks it before padding the list.
     */
    private var askUserPanelRequestId: String? = null
    /**
     * At most one feedback dialog. Its dismiss listener clears this field only while it still
     * points at that dialog.
     */
    private var messageFeedbackDialog: MessageFeedbackDialog? = null
    /**
     * Created the first time a card or pending banner is needed, added to its frame once, then
     * re-bound.
     */
    private var permissionCardView: PermissionCardView? = null
    private var pendingPermissionBannerView: PendingPermissionBannerView? = null
    private lateinit var flPermissionCard: FrameLayout
    private lateinit var flPendingPermissionBanner: FrameLayout
    /**
     * Pull-to-refresh may only be enabled in CONTENT, which the canSend3 observer checks.
     */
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
    /**
     * Set from the intent in onCreate. updateConnectorBindingContext uses its agent when the view
     * model has none yet.
     */
    internal var chatRoute: AIChatRoute? = null
    /**
     * Holds a notification route whose preparation finished while the screen was not resumed.
     * onResume takes it and runs the preparation again.
     */
    private var pendingNotificationRoute: AIChatRoute? = null
    /**
     * Read by the link strip retry and by hideAskUserPanel, which re-renders the strip.
     */
    internal var latestLinkReadiness: LinkReadinessState? = null
    internal var latestVpsSandboxStatus: VpsSandboxStatus? = null
    /**
     * PC until onCreate copies the route's link type. VPS hides the extra bar and allows the link
     * strip.
     */
    internal var routeLinkType: RcLinkType = RcLinkType.PC
    /** Whether the notification-permission prompt has already been considered in this screen. */
    private var notificationGuideScheduled = false
    /** Set when the user closes the Alibaba authorization banner. */
    private var alibabaAuthBannerDismissed = false
    /** Whether the composer's input had focus when the extra bar was last laid out, and the last extra action tapped. */
    private var composeExtraItemsInit = false
    /**
     * Reset to null when the composer input loses focus.
     */
    private var composeExtraLastActionId: String? = null
    // Streaming follow is on while a reply streams and the scroll policy still auto-scrolls.
    // The retried send path: the composer's submit handler, with an optional command prefix.
    private fun realSendText(text: String, newPrefix: String? = null) {
        // Example: text "hi" with prefix "/continue" is sent as "/continue hi". onSubmitText still
        // refuses while a reply streams or requests are open.
        onSubmitText(this, if (newPrefix == null) text else "$newPrefix $text")
    }
    // A failed upload has no url to send, so the submit waits until that attachment is removed.
    private fun isSubmitBlockedByFileIntercept(text: String): Boolean {
        if (pendingAttachments.none { it.state == ComposeAttachmentItem.State.FAIL }) return false
        ToastHelper.showText(this, getString(R.string.work_attachment_upload_failed))
        // Resets the composer's sending state so the send button works again.
        composeBar.resetSendingState()
        return true
    }
    // The view model is obtained through the application's view-model store, which exists only
    // once the activity is attached.
    private fun isViewModelInitialized(): Boolean = application != null && !isDestroyed
    // A submit is taken only while the page is alive and the composer is on screen.
    private fun composeBarSubmitEntryAllowed(): Boolean = !isFinishing && !isDestroyed && composeBar.isVisible
    // The conversation the send goes to; a new chat gets its id from the view model on send.
    private fun getOrCreateWorkId(): String? = viewModel.getConversationId()
    // Sending waits while the conversation has open questions for the user.
    private fun isSessionSendAllowed(): Boolean =
        RequestStore.listForConversation(viewModel.getConversationId()).isEmpty()
    /**
     * Marks the session as streaming only when asked and the id is non-empty. The active-session
     * send path passes false.
     */
    private fun onSendStarted(workId: String, updateTaskToInProgress: Boolean) {
        dismissSkillPanelIfShowing()
        if (updateTaskToInProgress && workId.isNotEmpty()) SessionStatusStore.markStreaming(workId, true)
    }
    // After a send the skill popup closes unless a skill query is still being typed.
    private fun updateSkillTriggerState() {
        if (latestSkillQuery.isEmpty()) dismissSkillPanelIfShowing()
    }
    // The popup's list follows the skills the view model holds now.
    private fun updateSkillItemSelection() {
        if (::skillPanelController.isInitialized) skillPanelController.setSkills(viewModel.skills.value.orEmpty())
    }
    // A slash command typed as the message is tracked as a shortcut click.
    private fun trackShortcutClicked(text: String) {
        // Example: "/abc def" is tracked with shortcut "/abc". Text without a leading slash is not
        // tracked.
        if (!text.startsWith("/")) return
        UtTrackManager.trackClick(":::accio_input.shortcut_clk", mapOf("shortcut" to text.substringBefore(' ')))
    }
    private fun trackCardPushItem(clickData: Map<String, String?>) {
        UtTrackManager.trackClick(":::accio_message.card_clk", clickData)
    }
    // The skill popup is anchored on the composer before the typed query refreshes it.
    private fun updateSkillPanelAnchor(anchor: View) {
        if (!skillPanelController.isPopupShowing()) {
            skillPanelController.showSkills(anchor, viewModel.skills.value.orEmpty(), latestSkillQuery, routeLinkType)
        }
    }
    // Height of the window part left visible above the keyboard.
    private val imeViewportHeight: Int
        get() = Rect().also { window.decorView.getWindowVisibleDisplayFrame(it) }.height()
    /**
     * Same value as the policy's shouldAutoScroll.
     */
    private fun streamingFollowModeIs(): Boolean = scrollPolicy.shouldAutoScroll
    // An attachment still loading has no url yet, so sending waits until every upload has ended.
    private fun hasActiveAttachmentUploads(): Boolean =
        pendingAttachments.any { it.state == ComposeAttachmentItem.State.LOADING }
    // VPS links show no extra bar; other links show the permission-mode entry.
    private fun applyComposeExtraBar() {
        if (routeLinkType == RcLinkType.VPS) {
            composeBar.setExtraBarState(ExtraBarState(false, null, null, null))
            syncComposerInsets()
            return
        }
        // The extra bar always shows the default-permission label and icon here. The mode button's
        // own label is set separately by applyPermissionModeLabel.
        val permissionItem = ExtraItem(
            ComposeExtraAction.PERMISSION_MODE,
            getString(R.string.work_default_permission_short),
            R.drawable.ic_work_permission_default,
            ContextCompat.getColor(this, R.color.accio_on_secondary),
            showArrow = true,
        )
        // Insets are re-synced because the bar's height can change with its extra row.
        composeBar.setExtraBarState(ExtraBarState(true, null, null, permissionItem))
        syncComposerInsets()
    }

    /**
     * Applies a full rounds update. useBottomFollow is taken before the update and is true only
     * when rounds were already shown.
     */
    private fun applyHistoryRounds(update: HistoryRoundsUpdate) {
        val useBottomFollow = chatRoundsAdapter.roundCount() > 0
        var decision: ChatScrollDecision? = null
        // The gate runs the block only for a newer revision. Returning false from the block
        // rejects the update.
        renderUpdateGate.renderIfNewer(update.revision) applyRevision@{
            val list = update.rounds
            // Task subscription may become possible once the conversation id is real.
            ensureTaskSubscription()
            // A pending ask is cancelled only for a non-empty conversation id with at least one
            // round.
            viewModel.getConversationId().takeIf { it.isNotEmpty() && list.isNotEmpty() }
                ?.let { ConversationRepository.cancelPendingAsk(it) }
            val roundIds = list.map { it.id }
            val planned = scrollPolicy.nextAction(roundIds)
            // IGNORE_UPDATE, for example after skipNextUpdate, drops the rounds without touching
            // the adapter.
            if (planned.action == ChatScrollAction.IGNORE_UPDATE) return@applyRevision false
            chatRoundsAdapter.updateRounds(list)
            decision = planned
            true
        }
        val d = decision
        if (d != null) {
            // With rounds already shown, a bottom scroll is handed to the streaming follow instead of jumping.
            if (!useBottomFollow || historyViewportPositioning ||
                d.action != ChatScrollAction.SCROLL_TO_BOTTOM || !scrollPolicy.shouldAutoScroll
            ) {
                executeScrollDecision(d)
            } else {
                scheduleStreamingFollow()
            }
        }
        // Runs whether or not the update applied, which also refreshes the reply presentation.
        schedulePlaybackFrame()
    }
    private fun applyKeyboardState(rootView: View, state: ImeInsetTracker.State, topInset: Int) {
        // Read before onImeChanged, which may change the policy's follow state.
        val shouldFollow = scrollPolicy.shouldScrollOnIme
        // The generation rises only on a real visibility flip, which voids IME adjustments posted
        // for the earlier state.
        if (appliedKeyboardVisible != state.visible) {
            appliedKeyboardVisible = state.visible
            keyboardLayoutGeneration++
        }
        val scrollDecision = scrollPolicy.onImeChanged(state.visible)
        composeBar.setKeyboardVisible(state.visible)
        // Bottom padding is the IME inset while the keyboard shows, and the resting composer
        // spacing otherwise. The top is always the status bar inset.
        rootView.setPadding(
            0,
            topInset,
            0,
            if (state.visible) state.bottomInset else composerRestingBottomInset(),
        )
        syncComposerInsets()
        // A bottom adjustment is posted only when the keyboard shows and the policy either chose
        // an action or was following before the change.
        if (state.visible &&
            (scrollDecision.action != ChatScrollAction.NONE || shouldFollow)
        ) {
            postImeBottomAdjustment()
        }
    }
    /**
     * Posted so the bubble has been measured. The list container's bottom margin becomes bubble
     * height plus 16 dp, and the layout params are set again only when that value changed.
     */
    private fun applyPaymentBubbleListInset(bubble: View) {
        val listContainer = findViewById<ViewGroup>(R.id.fl_chat_list_container) ?: return
        bubble.post {
            // Example: density 2.75 gives 44.5, which truncates to 44 px.
            val bubbleHorizontalMargin = (16 * resources.displayMetrics.density + 0.5f).toInt()
            val required = bubble.height + bubbleHorizontalMargin
            val shouldFollow = scrollPolicy.shouldFollow
            (listContainer.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                if (lp.bottomMargin != required) {
                    lp.bottomMargin = required
                    listContainer.layoutParams = lp
                }
            }
            // Following is read inside the post, after the bubble is measured, and the bottom
            // scroll is posted once more so it runs after the margin's relayout.
            if (shouldFollow) rvMessages.post { executeScrollDecision(ChatScrollDecision.scrollToBottom()) }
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
    /**
     * Applies one round's items. If the round is not in the adapter, it rebuilds from the current
     * history rounds and retries the same update.
     */
    private fun applyStreamingRound(update: StreamingRoundUpdate) {
        var needsHistoryRefresh = false
        var applied = renderUpdateGate.renderIfNewer(update.revision) applyRevision@{
            ensureTaskSubscription()
            val updated = chatRoundsAdapter.updateRoundItems(
                update.roundId,
                update.items,
                update.playbackFrame,
            )
            needsHistoryRefresh = !updated
            updated
        }
        if (needsHistoryRefresh) {
            viewModel.historyRounds.value?.let { applyHistoryRounds(it) }
            applied = renderUpdateGate.renderIfNewer(update.revision) applyRevision@{
                chatRoundsAdapter.updateRoundItems(
                    update.roundId,
                    update.items,
                    update.playbackFrame,
                )
            }
        }
        if (applied) {
            if (update.playbackFrame) {
                // Playback-frame updates only flag a pending scroll, and only while adapter
                // animation is on. The next pre-draw starts the follow. Other updates schedule it
                // at once.
                playbackScrollPending = playbackScrollPending || chatRoundsAdapter.animationEnabled
            } else {
                scheduleStreamingFollow()
            }
        }
        schedulePlaybackFrame()
    }
    /**
     * Refreshes the agent-active flag before the task list, then shows the banner only if the
     * rules in updateTaskBannerVisibility allow it.
     */
    private fun applyTasks(tasks: List<AgentStateStore.AgentState>) {
        taskBanner.setAgentActive(isTaskAgentActive())
        taskBanner.update(tasks)
        updateTaskBannerVisibility()
    }
    private fun applyTitleBar(route: AIChatRoute) {
        // History uses the route title, a new chat its question, an empty route nothing. A null
        // formatted title falls back to the "new task" string.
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
        // Keeps only the soft-input state bits and forces ADJUST_RESIZE for the adjust mode.
        window.setSoftInputMode(
            (window.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE) or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
        )

        // Reads IME visibility, navigation bar and status bar insets from each window-insets
        // dispatch on the content root.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            navigationBarHeight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            val topInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            val imeState = keyboardStateResolver.onImeVisibility(
                imeVisible = imeVisible,
                imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom,
                navigationBottom = navigationBarHeight,
            )
            // With a new keyboard state it is applied in full. Otherwise only the top inset is
            // refreshed, and the bottom keeps the keyboard padding when the keyboard is applied or
            // returns to the resting spacing.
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
            // Returned unconsumed so child views still receive the insets.
            insets
        }

        // A second keyboard signal from the window's visible display frame.
        setupKeyboardFallback(llRoot)
    }
    private fun composerRestingBottomInset(): Int =
        resources.getDimensionPixelSize(R.dimen.work_compose_screen_bottom_spacing)
    /**
     * Called once for each view in initChatBackground, so the two views do not share a drawable
     * instance.
     */
    private fun createChatBackgroundDrawable(): Drawable =
        SplitGradientDrawable(
            ContextCompat.getColor(this, R.color.accio_surface_1),
            ContextCompat.getColor(this, R.color.work_chat_bg_gradient_mid),
            ContextCompat.getColor(this, R.color.work_chat_bg_gradient_end),
        )
    private fun dismissSkillPanelIfShowing() {
        if (this::skillPanelController.isInitialized) {
            skillPanelController.dismissPopup()
        }
    }
    /**
     * Skips empty ids, temporary "pending-" ids and the conversation already observed. Otherwise
     * the observer moves to the new conversation's agent LiveData, bound to this activity's
     * lifecycle.
     */
    private fun ensureTaskSubscription() {
        val cid = viewModel.getConversationId().takeIf { it.isNotEmpty() } ?: return
        if (cid.startsWith("pending-")) return
        if (cid == taskSubscribedCid) return
        taskLiveData?.removeObserver(taskObserver)
        taskSubscribedCid = cid
        val ld = ConversationRepository.observeConversationAgents(cid)
        ld.observe(this, taskObserver)
        taskLiveData = ld
    }
    private fun ensureVoiceController(): ComposeVoiceController {
        return voiceController ?: ComposeVoiceController(composeBar, this).also { voiceController = it }
    }
    /**
     * NONE reveals the list. SCROLL_TO_BOTTOM is skipped while a sent round is active.
     * SCROLL_TO_ROUND_TOP without a round id falls back to refreshing bottom state. IGNORE_UPDATE
     * and PRESERVE_VIEWPORT do nothing.
     */
    private fun executeScrollDecision(decision: ChatScrollDecision) {
        when (decision.action) {
            ChatScrollAction.NONE -> {
                rvMessages.visibility = View.VISIBLE
                updateBottomState()
            }
            ChatScrollAction.IGNORE_UPDATE -> Unit
            ChatScrollAction.SCROLL_TO_BOTTOM -> {
                if (!scrollPolicy.roundActive) scrollToBottom()
            }
            ChatScrollAction.PRESERVE_VIEWPORT -> Unit
            ChatScrollAction.SCROLL_TO_ROUND_TOP -> decision.roundId?.let { scrollRoundToTop(it) }
                ?: updateBottomState()
        }
    }
    private fun finishHistoryViewportPositioning() {
        historyViewportPositioning = false
        // The animated invalidate requests another frame, so pre-draw listeners run again after
        // positioning ends.
        rvMessages.postInvalidateOnAnimation()
    }
    /**
     * Nothing happens for a blank conversation id. The delete event is reported when the menu item
     * is tapped, before the confirmation dialog. Confirming uses the id and link type captured
     * here.
     */
    private fun handleDeleteSession() {
        val cid = viewModel.getConversationId().takeIf { it.isNotBlank() } ?: return
        val linkType = viewModel.getLinkType()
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
    /**
     * The guide dialog is scheduled once per generating run. When generation ends, the flag is
     * cleared, the dialog cancelled and the guide bar hidden.
     */
    private fun handleNotificationGuideStreaming(active: Boolean) {
        if (active) {
            if (!notificationGuideScheduled) {
                notificationGuideScheduled = true
                notificationGuideDialog.scheduleShow()
            }
        } else {
            notificationGuideScheduled = false
            notificationGuideDialog.cancel()
            notificationGuideBar.guideBar?.visibility = View.GONE
        }
    }

    private fun initPluginState() {
        viewModel.initPluginState()
    }
    private fun handleShareSession() {
        // Success opens the system share sheet with the returned text, and failure shows the
        // share-failed toast.
        viewModel.shareConversation { result ->
            result.onSuccess(::presentSystemShare)
            if (result.isFailure) {
                showShareFailedToast()
            }
        }
    }
    // True when a visible text view has a selection whose text no longer matches its item's rendered text.
    private fun hasDeferredTextSelection(): Boolean {
        for (index in 0 until rvMessages.childCount) {
            val markdownTextView = rvMessages.getChildAt(index) as? MarkdownTextView ?: continue
            if (!markdownTextView.hasSelection()) continue
            val position = rvMessages.getChildAdapterPosition(markdownTextView)
            val markdownItem = chatRoundsAdapter.getChatItem(position) as? MarkdownTextItem
                ?: continue
            // A mismatch means the rendered text changed under the selection. A true result makes
            // reportRenderCompleteOnPreDraw return early and makes updateReplyPresentation's
            // render check false.
            if (markdownTextView.text.toString() != markdownItem.renderText.toString()) {
                return true
            }
        }
        return false
    }
    /**
     * Reverses showAskUserPanel. The scroll generation rises only if a panel request was shown,
     * which voids that panel's posted scroll.
     */
    private fun hideAskUserPanel() {
        val hadAskUserRound = askUserPanelRequestId != null
        askUserPanelRequestId = null
        if (hadAskUserRound) {
            scrollGeneration++
        }
        askUserFloatPanel.stopCountdown()
        askUserFloatPanel.visibility = View.GONE
        composeBar.visibility = View.VISIBLE
        updateTaskBannerVisibility()
        // The link strip was hidden while the panel showed, so it is rendered again from the
        // latest state.
        latestLinkReadiness?.let { renderLinkReadiness(it) }
        // Replaces the whole soft-input mode with ADJUST_RESIZE.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        rvMessages.setClipToPadding(true)
        rvMessages.setPadding(rvMessages.paddingLeft, rvMessages.paddingTop, rvMessages.paddingRight, 0)

        val btnParams = btnScrollToBottom.layoutParams as? FrameLayout.LayoutParams
        if (btnParams != null) {
            // The scroll button returns to its 6 dp margin, truncated to pixels.
            val defaultDp = 6 * resources.displayMetrics.density
            btnParams.bottomMargin = defaultDp.toInt()
            btnScrollToBottom.layoutParams = btnParams
        }
    }
    /**
     * Returning false cancels this draw when outbound round spacing or position just changed, so
     * the next frame draws the corrected layout. Otherwise bottom state, history render reports, a
     * pending playback follow and the reply presentation are handled here.
     */
    private fun onHistoryRenderPreDraw(): Boolean {
        val outboundRoundSpaceChanged = updateOutboundRoundSpace()
        pageDiagnostics?.recordCancelledPreDraw(outboundRoundSpaceChanged)
        if (outboundRoundSpaceChanged) {
            return false
        }

        updateBottomState()
        reportVisibleHistoryRenderComplete()
        if (playbackScrollPending) {
            playbackScrollPending = false
            if (playbackResumed) {
                scheduleStreamingFollow()
            }
        }
        reportRenderCompleteOnPreDraw()
        updateReplyPresentation(fromPreDraw = true)
        return true
    }
    private fun initAlibabaAuthState() {
        // First use creates the lazy coordinator, which starts collecting the plugin-active flow
        // in lifecycleScope.
        alibabaAuthCoordinator.start()
    }
    private fun initChatBackground() {
        val rootView = findViewById<View>(R.id.ll_root)
        val activityContainer = findViewById<View>(android.R.id.content)

        // Dark mode uses one solid surface colour. Light mode gives each view its own gradient
        // drawable.
        if (ThemeUtils.isDarkMode()) {
            val color = ContextCompat.getColor(this, R.color.accio_surface_1)
            rootView.setBackgroundColor(color)
            activityContainer.setBackgroundColor(color)
        } else {
            rootView.background = createChatBackgroundDrawable()
            activityContainer.background = createChatBackgroundDrawable()
        }
    }

    /**
     * Binds the views, listeners, adapter and composer controllers. syncComposerInsets posts its
     * work, so applyComposeExtraBar can run here before the list and button insets are used.
     */
    private fun initViews() {
        tvTaskName = findViewById(R.id.tv_task_name)
        tvDeviceName = findViewById(R.id.tv_device_name)
        conversationOptionBadge = findViewById(R.id.work_chat_conversation_option_badge)
        conversationOptionLogoPlate = findViewById(R.id.work_chat_conversation_option_logo_plate)
        conversationOptionLogo = findViewById(R.id.work_chat_conversation_option_logo)
        conversationOptionLabel = findViewById(R.id.work_chat_conversation_option_label)
        rvMessages = findViewById(R.id.rv_messages)
        composeBar = findViewById(R.id.compose_bar)
        // The first callback syncs the controller's selection with flag false. The second applies
        // a selection with flag true.
        connectorBindingController = ConnectorBindingController(
            this,
            this,
            composeBar,
            { syncConnectorSelection(this) },
            { selection: ConnectorSelection ->
                applyConnectorSelection(this, selection)
            }
        )
        linkStatus = findViewById(R.id.work_link_status)
        linkStatusProgress = findViewById(R.id.work_link_status_progress)
        linkStatusWarning = findViewById(R.id.work_link_status_warning)
        linkStatusText = findViewById(R.id.work_link_status_text)
        linkStatusRetry = findViewById(R.id.work_link_status_retry)
        // Acts only while the retry label is visible, which happens in the LOST phase, and only
        // with a non-empty conversation id. The strip is set to connecting before the reload.
        linkStatus.setOnClickListener {
            if (linkStatusRetry.isVisible) {
                val token = viewModel.getConversationId()
                if (!token.isNullOrEmpty()) {
                    linkStatusText.setText(R.string.work_status_connecting)
                    linkStatusProgress.isVisible = true
                    linkStatusWarning.isVisible = false
                    linkStatusRetry.isVisible = false
                    onLinkRetryClicked(this, it)
                }
            }
        }

        alibabaAuthTopBanner = findViewById(R.id.work_alibaba_auth_top_banner)
        alibabaAuthTopBanner.setOnClickListener { showAlibabaAuthConsent() }
        // Closing records the dismissal locally and tells the coordinator. The bind button, like
        // the banner itself, opens the consent flow.
        findViewById<View>(R.id.work_alibaba_auth_top_close).setOnClickListener {
            alibabaAuthBannerDismissed = true
            alibabaAuthCoordinator.onCloseClicked()
        }
        findViewById<View>(R.id.work_alibaba_auth_top_bind).setOnClickListener { showAlibabaAuthConsent() }

        // 初始化通知提醒条
        notificationGuideBar.bindViews()

        initialLoadingContainer = findViewById(R.id.ll_initial_loading)
        llChatPageState = findViewById(R.id.ll_chat_page_state)
        tvChatPageState = findViewById(R.id.tv_chat_page_state)
        btnChatPageRetry = findViewById(R.id.btn_chat_page_retry)
        btnChatPageRetry.setOnClickListener {
            viewModel.retryConversation()
        }
        btnScrollToBottom = findViewById(R.id.btn_scroll_to_bottom)
        // Unlike onScrollToBottomClicked, this does not raise the scroll generation or stop a
        // fling before scrollToBottom.
        btnScrollToBottom.setOnClickListener {
            scrollPolicy.onScroll(true, true)
            scrollToBottom()
        }
        swipeRefresh = findViewById(R.id.swipe_refresh)

        // 权限卡片容器
        flPermissionCard = findViewById(R.id.fl_permission_card)

        flPendingPermissionBanner = findViewById(R.id.fl_pending_permission_banner)
        askUserFloatPanel = findViewById(R.id.ask_user_float_panel)
        setupTaskBanner()
        setupAskUserPanel()
        applyComposeExtraBar()

        // 监听输入框焦点，键盘闭合时恢复占位标签
        composeBar.setOnInputFocusChanged { hasFocus ->
            composeExtraItemsInit = hasFocus
            if (!hasFocus) {
                composeExtraLastActionId = null
            }
            applyComposeExtraBar()
        }

        // 监听输入框高度变化，联动消息列表底部滚动
        composeBar.addOnLayoutChangeListener { _, _, _, _, newBottom, _, _, _, oldBottom ->
            if (streamingFollowModeIs()) {
                scheduleStreamingFollow()
            } else if (isMessageEndVisible() && newBottom != oldBottom) {
                scrollToBottom()
            }
        }

        findViewById<View>(R.id.btn_nav_sidebar).setOnClickListener {
            onSidebarClicked(this, it)
        }
        sidebarMenuDotView = findViewById(R.id.chat_sidebar_menu_dot)
        refreshSidebarMenuDot()

        setupNavActions()

        // No item animator by default. animateThoughtProcessFold installs one for a single layout
        // pass.
        rvMessages.itemAnimator = null
        chatRoundsAdapter.completionCallback = ::animateThoughtProcessFold
        // Copy puts the text on the clipboard under the label "message" and toasts. Retry does
        // nothing here, and CardPush is only tracked.
        chatRoundsAdapter.setOnRoundAction { action ->
            when (action) {
                is RoundAction.Copy -> {
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("message", action.text))
                    ToastHelper.showText(this, getString(R.string.work_copied))
                }
                is RoundAction.Retry -> {}
                is RoundAction.CardPush -> {
                    trackCardPushItem(action.clickData)
                }
                else -> { /* Other actions handled by UserActionsLayout internally */ }
            }
        }
        // The layout manager asks this condition whether a user scroll is in progress.
        rvMessages.layoutManager = ChatLinearLayoutManager(this, RecyclerView.VERTICAL, false).also {
            it.setAnchorCondition { userScrollInProgress }
        }
        rvMessages.adapter = chatRoundsAdapter.recyclerAdapter()
        // Gives the transition helper the index of the first ChatItemAdapter in the concatenated
        // adapter, or null when there is none.
        roundTopScroll = PageTransitionHelper(rvMessages) {
            chatRoundsAdapter.recyclerAdapter().adapters.indexOfFirst { it is ChatItemAdapter }.takeIf { it >= 0 }
        }
        // If playback items remain queued, for example after recreation, their render-complete
        // report is tried on the next pre-draw.
        reattachPendingRenderCompleteIfAny()
        rvMessages.viewTreeObserver.addOnPreDrawListener(historyRenderPreDrawListener)
        rvMessages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int
            ) {
                // A drag takes control: it voids posted scrolls, stops following, locks the
                // policy, ends positioning and hides the keyboard.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    scrollGeneration++
                    userScrollInProgress = true
                    stopStreamingFollow()
                    scrollPolicy.lockScroll()
                    finishHistoryViewportPositioning()
                    composeBar.clearInputFocusAndHideKeyboard()
                }
                // When the list comes to rest, the policy is unlocked and follow is tried again.
                // scheduleStreamingFollow itself checks whether the policy still auto-scrolls.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    userScrollInProgress = false
                    scrollPolicy.unlockScroll()
                    scheduleStreamingFollow()
                    updateBottomState()
                    trackVisibleCards(recyclerView)
                }
            }

            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int,
                dy: Int
            ) {
                updateBottomState()
                // Only user-driven movement informs the policy. Programmatic scrolls leave
                // userScrollInProgress false. A positive dy moves toward the end.
                if (userScrollInProgress && dy != 0) {
                    scrollPolicy.onScroll(isMessageEndVisible(), dy > 0)
                }
                trackVisibleCards(recyclerView)
                // A negative dy moves toward older content, so a history prefetch is checked.
                if (dy < 0) {
                    tryPrefetchOlderHistory()
                }
            }
        })
        // RV layout 变化驱动 bottom state checking
        rvMessages.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (streamingFollowModeIs()) {
                scheduleStreamingFollow()
            } else if (isMessageEndVisible()) {
                // As a decision, so an active round's scroll to its top is not cancelled.
                executeScrollDecision(ChatScrollDecision.scrollToBottom())
            } else {
                updateBottomState()
            }
        }

        // 下拉刷新
        swipeRefresh.setOnRefreshListener {
            onSwipeStateChanged(this)
        }

        // 初始化发送按钮
        composeBar.setOnSubmit { text ->
            if (isSubmitBlockedByFileIntercept(text)) return@setOnSubmit

            val hasTextContent = text.isNotBlank()
            // Example: "  " with one image attached is refused with the empty-prompt toast.
            if (!hasTextContent && pendingAttachments.isNotEmpty()) {
                Log.i(TAG, "[Compose Bar] attachment only send blocked")
                ToastHelper.showText(this, getString(R.string.work_prompt_message_empty))
                return@setOnSubmit
            }

            // 入口重入检查
            if (!composeBarSubmitEntryAllowed()) {
                composeBar.resetSendingState()
                return@setOnSubmit
            }

            // Runs in lifecycleScope, so destroying the activity cancels it.
            lifecycleScope.launch {
                if (!isViewModelInitialized()) {
                    Log.i(TAG, "[Compose Bar] blocked before ViewModel initialized")
                    ToastHelper.showText(this@AIChatActivity, getString(R.string.working_desc))
                    composeBar.resetSendingState()
                    updateSkillTriggerState()
                    return@launch
                }

                try {
                    val wId = getOrCreateWorkId()
                    if (wId == null) {
                        Log.w(TAG, "workId is null, cannot send message")
                        composeBar.resetSendingState()
                        return@launch
                    }

                    // 检查会话状态
                    if (!isSessionSendAllowed()) {
                        composeBar.showSendToast(getString(R.string.work_send_failed_session_status_error))
                        composeBar.resetSendingState()
                        updateSkillTriggerState()
                        return@launch
                    }

                    // 附件仍在上传时不发送
                    if (hasActiveAttachmentUploads()) {
                        ToastHelper.showText(this@AIChatActivity, getString(R.string.work_attachment_uploading_hint) )
                        composeBar.resetSendingState()
                        return@launch
                    }

                    // An active session sends at once. An inactive session whose task is completed
                    // is restarted with the "/continue" prefix. Any other inactive session only
                    // shows the status error.
                    val isActive = viewModel.isSessionActive()
                    val isTaskCompleted = viewModel.isTaskCompleted()
                    if (isActive) {
                        onSendStarted(wId, updateTaskToInProgress = false)

                        realSendText(text)
                        composeBar.resetSendingState()
                    } else {
                        if (isTaskCompleted) {
                            // 任务已完成或取消的会话，使用/continue 重启
                            ToastHelper.showText(this@AIChatActivity, getString(R.string.work_continue_hint))
                            realSendText(text,newPrefix = "/continue")
                            composeBar.resetSendingState()
                        } else {
                            composeBar.showSendToast(getString(R.string.work_send_failed_session_status_error))
                            composeBar.resetSendingState()
                        }
                    }

                    // After any path that did not fail, the skill popup closes if no query is
                    // pending, the popup list is refreshed and a slash shortcut is tracked.
                    updateSkillTriggerState()
                    updateSkillItemSelection()
                    trackShortcutClicked(text)

                } catch (e: SessionOutOfUpdateException) {
                    Log.w(TAG, "current session is out of update", e)
                    ToastHelper.showError(this@AIChatActivity, getString(R.string.work_send_failed_session_status_error))
                    composeBar.resetSendingState()
                    updateSkillTriggerState()
                } catch (e: IllegalStateException) {
                    Log.e(TAG, "abnormal exception (viewModelStore not initialized?)", e)
                    ToastHelper.showError(this@AIChatActivity, getString(R.string.work_send_failed_common) )
                    composeBar.resetSendingState()
                    updateSkillTriggerState()
                } catch (e: Throwable) {
                    Log.e(TAG, "Failed to send message", e)
                    ToastHelper.showError(this@AIChatActivity, getString(R.string.work_send_failed_common) )
                    composeBar.resetSendingState()
                    updateSkillTriggerState()
                }
            }
        }

        // 附件上传回调
        attachmentUploader = ComposeAttachmentUploader(
            this,
            object : ComposeAttachmentUploader.Callback {
                override fun onUploadProgress(itemId: String, percent: Int) {
                    // 不处理进度
                }

                override fun onUploadSuccess(itemId: String, url: String, ossPath: String, md5: String) {
                    // Replaces the item with a SUCCESS copy that carries the upload url, OSS path
                    // and md5, and clears any error.
                    updateAttachment(itemId) { item ->
                        item.copy(
                            state = ComposeAttachmentItem.State.SUCCESS,
                            url = url,
                            ossPath = ossPath,
                            md5 = md5,
                            error = null
                        )
                    }

                    // 追踪上传成功
                    val item = pendingAttachments.find { it.id == itemId }
                    val startTime = uploadStartTimes.remove(itemId)
                    val costTime = startTime?.let { System.currentTimeMillis() - it }
                    UtTrackManager.trackCustom(
                        ":::accio_input.upload_succ",
                        buildMap<String, String> {
                            this["fileType"] = if (item?.type == ComposeAttachmentItem.Type.IMAGE) "image" else "file"
                            item?.name?.let { this["fileName"] = it }
                            item?.let { this["fileSize"] = it.size.toString() }
                            costTime?.let { this["costTime"] = it.toString() }
                        }
                    )
                }

                // Tracks first, then marks the item FAIL with the error and toasts. A FAIL item
                // then blocks submit through isSubmitBlockedByFileIntercept.
                override fun onUploadFail(itemId: String, error: String?) {
                    // 追踪上传失败
                    val item = pendingAttachments.find { it.id == itemId }
                    uploadStartTimes.remove(itemId)
                    UtTrackManager.trackCustom(
                        ":::accio_input.upload_fail",
                        buildMap<String, String> {
                            this["fileType"] = if (item?.type == ComposeAttachmentItem.Type.IMAGE) "image" else "file"
                            item?.name?.let { this["fileName"] = it }
                            error?.let { this["errorMsg"] = it }
                        }
                    )
                    updateAttachment(itemId) { item ->
                        item.copy(
                            state = ComposeAttachmentItem.State.FAIL,
                            error = error
                        )
                    }
                    ToastHelper.showText(this@AIChatActivity, getString(R.string.work_attachment_upload_failed))
                }
            },
            { com.galnetra.work.home.AccioWorkAttachmentPlanner.ossBizId }
        )

        attachController = ComposeAttachController(
            activity = this,
            callback = object : ComposeAttachController.Callback {
                override fun onAttachmentSelected(attachment: ComposeAttachController.Attachment) {
                    // 1. 先更新 UI（立即显示 loading）
                    val item = attachment.toComposeAttachmentItem()
                    pendingAttachments.add(item)
                    composeBar.setAttachments(pendingAttachments)
                    uploadStartTimes[item.id] = System.currentTimeMillis()

                    // 追踪上传开始
                    UtTrackManager.trackCustom(
                        ":::accio_input.upload_start",
                        buildMap<String, String> {
                            this["fileType"] = if (item.type == ComposeAttachmentItem.Type.IMAGE) "image" else "file"
                            this["fileName"] = item.name
                            this["fileSize"] = item.size.toString()
                        }
                    )

                    // 2. 使用统一的上传器上传
                    attachmentUploader.uploadItem(item)
                }

                override fun onSkillClick() {
                    // Opens the skill popup with an empty query.
                    showSkillPanel("")
                }
            }
        )

        skillPanelController = ComposeSkillPanelController(
            onSelected = { skill ->
                viewModel.cancelSkillDraft()
                onSkillInserted(this, skill)
            }
        )

        modelPanelController = ComposeModelPanelController(
            scope = lifecycleScope,
            onSelected = { catalog -> composeBar.applyCatalog(catalog) }
        )

        // Binds or unbinds through the view model and hands the returned ids to the panel as a
        // set.
        pluginPanelController = ComposePluginPanelController { pluginId, enabled, selectedIds, onResult ->
            viewModel.setPluginBinding(pluginId, enabled) { onResult(it.map { ids -> ids.toSet() }) }
        }
        lifecycleScope.launch {
            // Each emitted panel state is handed to a new PluginPanelCollector for this activity.
            // Collection stops with lifecycleScope.
            viewModel.observePluginPanelData().collect { state ->
                PluginPanelCollector(this@AIChatActivity).emit(state)
            }
        }

        // ComposeBar 输入事件
        composeBar.setOnAttachClick { view ->
            attachController.showAttachPicker(view)
        }
        composeBar.setOnPluginClick { view ->
            if (composeBar.isPluginEnvironmentAlertVisible) {
                composeBar.setPluginEnvironmentAlertVisible(false)
            } else {
                pluginPanelController.toggle(
                    anchorView = view,
                    instanceId = viewModel.instanceId,
                    isLoggedIn = unnamed.AccountSession.isLoggedIn()
                )
            }
        }
        composeBar.setOnSkillQueryChanged { query ->
            updateSkillPanelAnchor(composeBar)
            skillPanelController.onQueryChanged(imeViewportHeight, query)
        }
        composeBar.setOnSkillQueryDismiss {
            skillPanelController.dismiss()
        }

        // An unknown id is ignored. Otherwise the upload is cancelled and removed, and the item
        // leaves the list before tracking.
        composeBar.setOnAttachmentRemove { itemId ->
            val attachment = pendingAttachments.firstOrNull { it.id == itemId }
            if (attachment != null) {
                // 使用 attachmentUploader 统一处理取消和删除
                attachmentUploader.cancelItem(attachment)
                attachmentUploader.removeItem(itemId)

                // 从列表移除并更新 UI
                pendingAttachments.removeAll { it.id == itemId }
                composeBar.setAttachments(pendingAttachments)

                // 追踪删除附件
                UtTrackManager.trackCustom(
                    ":::accio_input.deleteFile",
                    buildMap<String, String> {
                        this["fileType"] = if (attachment.type == ComposeAttachmentItem.Type.IMAGE) "image" else "file"
                        this["fileName"] = attachment.name
                    }
                )
            }
        }

        // Removes each item from the uploader, clears the list, clears the uploader and re-renders
        // the bar.
        composeBar.setOnClearAll {
            // 取消所有上传并清空列表
            pendingAttachments.forEach { item ->
                attachmentUploader.removeItem(item.id)
            }
            pendingAttachments.clear()
            attachmentUploader.clearAll()
            composeBar.setAttachments(pendingAttachments)
        }

        composeBar.setOnStopStreaming {
            viewModel.stopStreaming()
        }

        composeBar.setOnExtraActionClick { action ->
            handleComposeExtraAction(this, action)
        }
        composeBar.setOnPlaceholderClick { action ->
            handlePlaceholderAction(this, action)
        }
        composeBar.setOnSwitchModel {
            modelPanelController.toggle(composeBar)
        }

        // The composer's voice button only shows the coming-soon toast.
        composeBar.setOnVoiceClick {
            ToastHelper.showText(this, getString(R.string.work_feature_coming_soon))
        }
        composeBar.setOnAlibabaAuthBindClick {
            showAlibabaAuthConsent()
        }

    }

  /**
   * Runs viewModel.init with no interceptor installed. Afterwards the gate is installed, so later
   * sends can ask for connector authorization. Pull-to-refresh stays off until the canSend3
   * observer enables it, and observeData is subscribed last.
   */
  private fun initializeConversation(route: AIChatRoute) {
    composeBar.visibility = android.view.View.VISIBLE
    pageDiagnostics?.recordStage("view_model_init_enter")
    viewModel.setInterceptor(null)
    viewModel.init(route)
    viewModel.setInterceptor { retry ->
      initializeConversationGate(retry)
    }
    pageDiagnostics?.recordStage("view_model_initialized")
    initPluginState()
    initAlibabaAuthState()
    swipeRefresh.isEnabled = false
    observeData()
    pageDiagnostics?.recordStage("create_complete")
  }

    /**
     * Refreshes the binding context first, then returns the controller's authorization check,
     * which gets the retry action. It returns true when no controller exists.
     */
    private fun initializeConversationGate(retryAction: () -> Unit): Boolean {
        updateConnectorBindingContext()
        val ensureAuthorized = connectorBindingController?.ensureAuthorized(retryAction)
        return ensureAuthorized ?: true
    }
    /**
     * Subscribes every view-model stream to this activity's lifecycle, or launches it in
     * lifecycleScope, and routes each one to a render helper.
     */
    private fun observeData() {
        composeBar.setOnAutoFreeEligibilityChanged { isEligible ->
            modelPanelController.setUpgradeEligible(isEligible)
        }
        viewModel.connectorSelection.observe(this) { selection ->
            connectorBindingController?.applySelection(selection)
        }
        // Handles a true value once: it resets it to false and shows the connector entry.
        viewModel.loadingIndicatorLive.observe(this) { loading ->
            if (loading == true) {
                viewModel.loadingIndicatorLive.value = false
                connectorBindingController?.showEntry()
            }
        }
        // The agent selection updates the composer's auto-free agent and its hint, and refreshes
        // the binding context in between.
        viewModel.getAgentSelection().observe(this) { option ->
            composeBar.setSourcingAutoFreeAgent(option)
            updateConnectorBindingContext()
            composeBar.setAgentHint(option?.name)
        }
        viewModel.observeUiState().observe(this) { state ->
            renderConversationOptionBadge(state)
        }
        lifecycleScope.launch {
            combine(
                AccioWorkRuntime.deviceState,
                viewModel.observeConnectorState(),
                ::Pair
            )
                .collect { (deviceState, linkState) ->
                    // The link phase names the dot's state; the device list names the PC.
                    val runtimeState = when (linkState.phase) {
                        LinkReadinessPhase.READY -> "connected"
                        LinkReadinessPhase.CONNECTING -> "connecting"
                        else -> "offline"
                    }
                    val deviceName = deviceState?.deviceName.orEmpty()
                    val desc = when (runtimeState) {
                        "connected" ->
                            getString(com.galnetra.android.app.R.string.work_status_online, deviceName)
                        "connecting" -> getString(com.galnetra.android.app.R.string.work_status_connecting)
                        else -> getString(com.galnetra.android.app.R.string.work_status_offline, deviceName)
                    }
                    // Sending needs the device to be online and named with anything other than the
                    // placeholder desktop string.
                    composeBar.setCanSend(deviceState?.online == true && !isPlaceholderDeviceName(deviceName))
                    composeBar.setDeviceDot(runtimeState, desc)
                    DeviceNameCollector(this@AIChatActivity).emit(Unit)
                }
        }

        lifecycleScope.launch {
            // Every pair of link state and sandbox status updates the composer and goes to a new
            // LinkReadinessCollector.
            combine(viewModel.observeConnectorState(), viewModel.observeVpsSandboxStatus(), ::Pair)
                .collect { (linkState, sceneStatus) ->
                    composeBar.setLinkReadiness(linkState)
                    LinkReadinessCollector(this@AIChatActivity).emit(linkState to sceneStatus)
                }
        }

        viewModel.historyRounds.observe(this) { update ->
            applyHistoryRounds(update)
        }
        // With a true value, pull-to-refresh is enabled only in CONTENT while more history exists.
        // The task subscription and pending-ask cancel run for a non-empty conversation id.
        viewModel.canSend3.observe(this) { loading ->
            if (::taskBanner.isInitialized) {
                taskBanner.setAgentActive(isTaskAgentActive())
            }
            if (loading) {
                swipeRefresh.isEnabled = chatPageState == ChatPageState.CONTENT &&
                    viewModel.canLoadMoreHistory()
                val sid = viewModel.getConversationId()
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
        // Stops the spinner, prepends the rounds and passes their item count to the policy. The
        // viewport is kept when items were inserted or the rounds were rebuilt.
        viewModel.previousPageRounds.observe(this) { update ->
            swipeRefresh.isRefreshing = false
            val items = chatRoundsAdapter.prependRounds(update.prependedRounds)
            scrollPolicy.onItemsLoaded(items)
            if (items > 0 || update.rebuiltRounds != null) {
                prependRoundsKeepingViewport(update.prependedRounds, items, update.rebuiltRounds)
            }
            if (!viewModel.canLoadMoreHistory()) {
                swipeRefresh.isEnabled = false
            }
            updateBottomState()
        }
        // Three title sources feed observeTaskTitle, which ignores titles that format to null.
        viewModel.getConversationTitle().observe(this) { t -> observeTaskTitle(t) }
        viewModel.streamingState.observe(this) { on -> observeStreaming(on) }
        viewModel.title.observe(this) { t -> observeTaskTitle(t) }
        viewModel.selectedModel.observe(this) { cmd -> observeModel(cmd) }
        viewModel.uploadStage.observe(this) { roundId -> observeOutboundViewport(roundId) }
        viewModel.hintText.observe(this) { project -> observeProject(project) }
        lifecycleScope.launch { AccioWorkRuntime.bypassSandboxFlow.collect { observePermissionMode(it) } }
        viewModel.statusText.observe(this) { status -> observeImagePreview(status) }
        viewModel.getArtifactState().observe(this) { state -> observeImageGallery(state as? ArtifactGalleryState) }
        viewModel.isLoadingMore.observe(this) { loading -> observeRefreshing(loading) }
        viewModel.skills.observe(this) { items -> observeSkills(items) }
        viewModel.errorMessages().observe(this) { msg -> observeToast(msg) }
        viewModel.getUrlPreviewState().observe(this) { action -> observeLinkAction(action) }
        // The artifacts panel's file (openArtifactPreview -> openWorkspaceFile) opens the file page.
        viewModel.navigationEvent.observe(this) { e ->
            (e as? ChatNavigationEvent.OpenFile)?.let {
                // The root is the absolute path with the relative part removed and trailing
                // slashes trimmed. Example: "/a/b/c.txt" with "b/c.txt" gives "/a/", which becomes
                // "/a".
                observeFileAction(FileAction.OpenPage(it.conversationId, it.absolutePath, it.requestId, it.linkType,
                    it.absolutePath.removeSuffix(it.relativePath).trimEnd('/'), it.relativePath))
            }
        }
        viewModel.titleLive.observe(this) { title -> observeTaskTitle(title) }
        // A prompt with a request becomes a card. A null prompt or request hides the card.
        viewModel.permissionPromptLive.observe(this) { prompt -> observePermissionCard(prompt?.request?.let(PermissionCardData::from)) }
        viewModel.otherConversationRequestsLive.observe(this) { pending -> observePendingPermissions(pending) }
        // Observes all ask-user requests. observeAskUser narrows them to this conversation.
        RequestStore.getRequests().observe(this) { requests -> observeAskUser(requests) }
    }
    /**
     * True when the end item's bottom edge, margins included, sits inside the padded viewport.
     * With no end item it is true. When the end item is not laid out it is false.
     */
    private fun isMessageEndVisible(): Boolean {
        val endPos = chatRoundsAdapter.messageEndPosition()
        if (endPos < 0) return true
        val lm = rvMessages.layoutManager as? LinearLayoutManager ?: return false
        val endView = lm.findViewByPosition(endPos) ?: return false
        val rect = Rect()
        lm.getDecoratedBoundsWithMargins(endView, rect)
        // Example: height 2000 with bottom padding 300 gives 1700, so an end bottom of 1690 counts
        // as visible and 1710 does not.
        val visibleBottom = rvMessages.height - rvMessages.paddingBottom
        return rect.bottom <= visibleBottom
    }
    private fun isPlaceholderDeviceName(name: String): Boolean {
        // A name equal to the desktop content-description string counts as a placeholder.
        return name == getString(com.galnetra.android.app.R.string.work_cd_desktop)
    }
    private fun isTaskAgentActive(): Boolean {
        // Either a streaming reply or a streaming session counts as the agent being active.
        if (viewModel.streamingState.value == true) return true
        val sid = viewModel.getConversationId()
        return !sid.isNullOrBlank() && SessionStatusStore.isStreaming(sid)
    }
    // Hit-tests only the collapsed part of the banner, measured from the top of its slot.
    private fun isTouchInsideTaskBanner(rawX: Float, rawY: Float): Boolean {
        if (!::taskBanner.isInitialized) return false
        val banner = taskBanner
        if (banner.width <= 0 || banner.height <= 0) return false

        val bannerLocation = IntArray(2)
        val slotLocation = IntArray(2)
        banner.getLocationOnScreen(bannerLocation)
        taskBannerSlot.getLocationOnScreen(slotLocation)

        // Only the top strip of the slot, one collapsed banner height tall, is hit-tested. Rows
        // below it in an expanded banner are not forwarded.
        val collapsedBottom = slotLocation[1] + resources.getDimensionPixelSize(
            com.galnetra.android.app.R.dimen.work_task_banner_collapsed_height
        )
        return rawX >= bannerLocation[0] &&
            rawX <= bannerLocation[0] + banner.width &&
            rawY >= bannerLocation[1] &&
            rawY <= collapsedBottom
    }
    private fun moreMenuFactory(activity: AIChatActivity): PopupWindowMenu = PopupWindowMenu(activity)
    /**
     * The guide bar is hidden while the dialog shows or while the Alibaba auth banner is visible.
     */
    private fun notificationGuideBarFactory(activity: AIChatActivity): GuideBarController = GuideBarController(
        activity,
        isDialogShowing = { activity.notificationGuideDialog.isShowing },
        isSuppressedByOtherBanner = {
            activity::alibabaAuthTopBanner.isInitialized &&
                activity.alibabaAuthTopBanner.visibility == View.VISIBLE
        },
    )
    private fun notificationGuideDialogFactory(activity: AIChatActivity): NotificationGuideDialog = NotificationGuideDialog(activity) {
        activity.notificationGuideBar.updateVisibility()
    }

    private fun observeRefreshing(isRefreshing: Boolean) {
        swipeRefresh.isRefreshing = isRefreshing
    }
    /**
     * A non-blank error stops streaming and clears any pending skip in the policy before the
     * toast.
     */
    private fun observeToast(msg: String?) {
        if (msg.isNullOrBlank()) return
        viewModel.stopStreaming()
        scrollPolicy.onItemsLoaded(0)
        unnamed.AccioDPLToast.showText(this, msg)
    }
    /**
     * When streaming ends, the latest task list is applied again and the render-complete report is
     * set up.
     */
    private fun observeStreaming(streaming: Boolean) {
        updateReplyPresentation()

        if (::taskBanner.isInitialized) {
            taskBanner.setAgentActive(isTaskAgentActive())
        }

        if (lastStreamingState && !streaming) {
            taskLiveData?.value?.let { applyTasks(it) }
        }

        if (lastStreamingState && !streaming) {
            trackRenderCompleteOnStreamingEnd()
        }
        lastStreamingState = streaming
    }
    /**
     * Keeps requests for this conversation that are not connector_auth and shows the first one. A
     * request with an empty id is neither shown nor hidden.
     */
    private fun observeAskUser(askUserList: List<RequestStore.AskUserRequest>) {
        val currentConversationId = viewModel.getConversationId()
        val filteredByConversation = if (currentConversationId.isNullOrEmpty()) {
            emptyList()
        } else {
            askUserList.filter { it.conversationId == currentConversationId }
        }
        val filteredList = filteredByConversation.filter { it.hostActionKind != "connector_auth" }

        if (filteredList.isNotEmpty()) {
            val item = AskUserItem.fromRequest(filteredList.first())
            if (item.requestId.isNotEmpty()) {
                showAskUserPanel(item)
            }
        } else {
            hideAskUserPanel()
        }
    }
    private fun observeTaskTitle(title: String?) {
        val formatted = TaskTitleFormatter.format(title) ?: return
        // Setting the same text again is skipped.
        if (tvTaskName.text.toString() != formatted) {
            tvTaskName.text = formatted
        }
    }
    private fun observeModel(model: ModelVO) {
        composeBar.setModelLabel(model.name, model.id)
    }
    private fun observeProject(project: String?) {
        if (!project.isNullOrBlank()) {
            composeBar.setProjectLabel(project)
        }
    }
    private fun observePermissionMode(bypassSandbox: Boolean?) {
        // A null value is shown as the default permission mode.
        applyPermissionModeLabel(bypassSandbox ?: false)
    }
    private fun observeSkills(skills: List<Skill>) {
        // Only an open popup is refreshed with new skills.
        if (!::skillPanelController.isInitialized) return
        if (skillPanelController.isPopupShowing()) {
            skillPanelController.showSkills(composeBar, skills, latestSkillQuery, routeLinkType)
        }
    }
    private fun observeRenderGate(seq: Long) {
        // Drops the previous round's viewport state before the new render
        renderUpdateGate.renderIfNewer(seq) {
            roundTopScroll.restoreViewport(restoreCurrent = false)
            rvMessages.stopScroll()
            outboundViewportRoundId = null
            scrollPolicy.onRoundCleared()
            chatRoundsAdapter.clear()
            true
        }
    }
    /**
     * A non-null id marks a newly sent round. Pending scroll work is voided and follow stops, so
     * the round can be positioned at the top.
     */
    private fun observeOutboundViewport(outboundViewportRoundId: String?) {
        if (outboundViewportRoundId == null) return
        scrollGeneration++
        stopStreamingFollow()
        userScrollInProgress = false
        scrollPolicy.unlockScroll()

        // The page transition is animated only when rounds already exist and the list is on
        // screen.
        roundTopScroll.captureSnapshot(animatePageTransition = chatRoundsAdapter.roundsEndPosition >= 0 && rvMessages.isShown)
        historyViewportPositioning = true

        this.outboundViewportRoundId = outboundViewportRoundId
        scrollPolicy.startRound(outboundViewportRoundId)

        // Example: height 2000, top padding 0 and bottom padding 300 give a 1700 px spacer, so
        // even a short round can reach the top. updateOutboundRoundSpace shrinks it later.
        val theoreticalHeight = (rvMessages.height - rvMessages.paddingTop - rvMessages.paddingBottom).coerceAtLeast(0)
        chatRoundsAdapter.showSpacer(theoreticalHeight)

        // When the round is already in the adapter, the policy's action is applied now. Otherwise
        // it is applied when the round arrives.
        if (chatRoundsAdapter.findRoundStart(outboundViewportRoundId) != null) {
            executeScrollDecision(scrollPolicy.nextAction(listOf(outboundViewportRoundId)))
        }

        viewModel.clearErrorMessage()
    }
    private fun observePermissionCard(card: PermissionCardData?) {
        if (card != null) {
            // An arriving permission card cancels streaming before the card is shown.
            viewModel.cancelStreaming()
            UtTrackManager.trackExposure(":::accio_message.approval_exp", emptyMap())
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
    /**
     * Shows a banner for requests waiting in other conversations. Its tap opens the first one's
     * conversation through the router and finishes this screen.
     */
    private fun observePendingPermissions(pending: List<PermissionRequestStore.PermissionRequest>) {
        if (pending.isEmpty()) {
            pendingPermissionBannerView?.hide()
            flPendingPermissionBanner.visibility = View.GONE
        } else {
            var banner = pendingPermissionBannerView
            if (banner == null) {
                banner = PendingPermissionBannerView(this)
                banner.onNavigateToConversation = { targetCid ->
                    val uri = Uri.Builder()
                        .scheme("enalibaba")
                        .authority("aiChat")
                        .appendQueryParameter("conversationId", targetCid)
                        .build()
                    RouteConfig.instance().router().jumpPage(this@AIChatActivity, uri.toString())
                    finish()
                }
                flPendingPermissionBanner.addView(banner)
                pendingPermissionBannerView = banner
            }
            banner.bind(pending.first().conversationId, pending.size)
            flPendingPermissionBanner.visibility = View.VISIBLE
        }
    }
    private fun observeLinkAction(action: ChatLinkAction?) {
        if (action == null) return
        // Each one-shot action is handled and then cleared in the view model, so it does not fire
        // again.
        MarkdownLinkHandler.handleAction(this, action)
        viewModel.clearLinkAction()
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
                    root = action.root,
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
        viewModel.clearPendingDialog()
    }
    private fun observeImagePreview(image: String?) {
        if (image == null) return
        GalleryLauncher.openSingle(this, localPath = image)
        viewModel.clearOpenArtifactPath()
    }
    private fun observeImageGallery(gallery: ArtifactGalleryState?) {
        if (gallery == null) return
        GalleryLauncher.openGallery(this, gallery.items, gallery.initialIndex)
        viewModel.clearImageArtifact()
    }
    private fun onFollowUpTapped(suggestion: String) {
        // Fills the composer and focuses it instead of sending.
        if (suggestion.isEmpty()) return
        composeBar.setText(suggestion)
        composeBar.requestFocusAndShowKeyboard()
    }
    private fun onMessageFeedbackTapped(item: MessageToolbarItem, clicked: UserFeedback) {
        // The result is used only while the same conversation is resumed. On success the stored
        // message's feedback must equal the returned one before a dialog or toast appears.
        viewModel.onMessageFeedbackTapped(item, clicked) { success, feedback, trackingContext ->
            // Only react while the same conversation is still in the foreground.
            if (!isFinishing && !isDestroyed &&
                item.conversationId == viewModel.getConversationId() &&
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) {
                if (!success) {
                    AccioDPLToast.showText(this, getString(R.string.work_message_feedback_save_failed))
                } else {
                    val message = MessageStore.getMessages(item.conversationId)
                        .firstOrNull { it.id == item.localMessageId }
                    if (message != null && message.userFeedback == feedback) {
                        // At most one feedback dialog is open at a time; a dislike asks what was wrong with the answer.
                        if (feedback == UserFeedback.DISLIKE && messageFeedbackDialog?.isShowing != true) {
                            val dialog = MessageFeedbackDialog(this, lifecycleScope, trackingContext)
                            dialog.setOnDismissListener {
                                if (messageFeedbackDialog === dialog) {
                                    messageFeedbackDialog = null
                                }
                            }
                            dialog.show()
                            messageFeedbackDialog = dialog
                        }
                        if (feedback == UserFeedback.LIKE) {
                            AccioDPLToast.showText(this, getString(R.string.work_message_liked))
                        }
                    }
                }
            }
        }
    }
    private fun onMessageShareTapped(messageId: String, callback: (Boolean) -> Unit) {
        // Passes success or failure to the toolbar's callback after the share sheet opens or the
        // failure toast shows.
        viewModel.shareMessage(messageId) { result ->
            result.onSuccess { url ->
                presentSystemShare(url)
                callback(true)
            }
            result.onFailure {
                showShareFailedToast()
                callback(false)
            }
        }
    }
    private fun onModeClicked() {
        // An unavailable PC gets a toast instead of the sheet. The sheet's choice goes to the view
        // model with separate offline and error callbacks.
        if (viewModel.isPcUnavailable()) {
            AccioDPLToast.showText(this, getString(R.string.work_permission_device_offline_toast))
            return
        }
        val bypassSandbox = viewModel.isBypassSandbox
        PermissionSheet.show(composeBar.modeButton(), bypassSandbox) { selected ->
            viewModel.updateBypassSandbox(
                selected,
                { AccioDPLToast.showText(this, getString(R.string.work_permission_device_offline_toast)) },
                { msg -> AccioDPLToast.showText(this, msg) },
            )
        }
    }
    private fun onUserQueryCopyTapped(content: String, messageId: String?) {
        // Nothing is reported or toasted when CopyGuard refuses the copy.
        if (!CopyGuard.check(this, "message", content)) return
        AnalyticsReporter.reportCopyClick(viewModel.getConversationId(), messageId.orEmpty(), "user", "long_press")
        unnamed.AccioDPLToast.showText(this, getString(R.string.work_copied))
    }
    private fun onUserQueryRequestIdCopyTapped(requestId: String?) {
        if (!CopyGuard.check(this, "requestId", requestId)) return
        unnamed.AccioDPLToast.showText(this, getString(R.string.work_copied))
    }
    /**
     * Resends a user message. Skill names are matched against the current skills and unknown names
     * are dropped. Plugin ids are null when none are found. A message with blank text and no
     * attachments is ignored.
     */
    private fun onUserQueryRetryTapped(message: UserQuery) {
        val msg = message.message
        val content = msg.content
        val attachments = msg.attachments ?: emptyList()
        if (content.isBlank() && attachments.isEmpty()) return
        val skillNames = ContentReferenceParser.extractSkillNames(content)
        val allSkills = viewModel.skills.value ?: emptyList()
        val skills = skillNames.mapNotNull { name ->
            allSkills.find { it.name == name }?.id
        }
        val plugins = ContentReferenceParser.extractPluginIds(content)
            .takeIf { it.isNotEmpty() }
        AnalyticsReporter.reportRetryClick(
            viewModel.getConversationId(), msg.messageId ?: "",
            attachments.isNotEmpty(), skills.size, plugins?.size ?: 0,
        )
        viewModel.sendMessage(content, attachments, skills, plugins)
    }
    /**
     * AI chat page.
     */

    private fun performDeleteSession(conversationId: String, linkType: RcLinkType) {
        lifecycleScope.launch {
            val deleted = runCatching {
                AccioWorkServices.linkCoordinator.getRemoteManager(linkType).deleteConversation(conversationId).isSuccess
            }.getOrDefault(false)
            if (!deleted) {
                ToastHelper.showText(this@AIChatActivity, getString(R.string.work_delete_session_failed))
                return@launch
            }
            runCatching {
                AccioWorkServices.featureCoordinator.removeConversation(linkType, conversationId)
            }
            ConversationCache.evict(conversationId)
            ConversationRegistry.forget(conversationId)
            finish()
        }
    }
    private fun postImeBottomAdjustment() {
        // Both generations are captured now and compared inside the post.
        val expectedScrollGeneration = scrollGeneration
        val expectedKeyboardLayoutGeneration = keyboardLayoutGeneration
        // Only adjust when no newer scroll or keyboard layout happened in the meantime.
        rvMessages.post {
            if (expectedScrollGeneration != scrollGeneration ||
                expectedKeyboardLayoutGeneration != keyboardLayoutGeneration ||
                !appliedKeyboardVisible
            ) {
                return@post
            }
            syncComposerInsets()
            executeScrollDecision(ChatScrollDecision.scrollToBottom())
        }
    }
    private fun prepareNotificationConversation(route: AIChatRoute) {
        // Picks the route's device only if it is online and paired, selects it, reads it back, and
        // waits until the websocket is ready for that same device. Cancellation is rethrown, and
        // any other failure shows a toast and finishes the screen.
        lifecycleScope.launch {
            try {
                val deviceGateway = AccioWorkServices.pcDeviceGateway
                val devices = deviceGateway.fetchDeviceList(trigger = "NOTIFICATION").getOrThrow()
                val device = devices.firstOrNull {
                    it.deviceId == route.deviceId && it.online && it.paired
                } ?: throw IllegalStateException(
                    getString(R.string.work_chat_device_disconnected_message)
                )
                // Write the device first, then read it back to confirm the selection.
                deviceGateway.selectManualTarget(device.deviceId, true)
                val selectedDevice = deviceGateway.getCurrentDeviceSnapshot()
                check(selectedDevice != null && selectedDevice.deviceId == device.deviceId)
                val result = AccioWorkServices.sessionGateway.ensureWsReady(
                    RcLinkType.PC,
                    LinkReason.HISTORY
                ).getOrThrow()
                val readyDeviceId =
                    result.targetDeviceId
                // The link's target device id is a string, so the device id is compared as a
                // string.
                check(readyDeviceId == device.deviceId.toString())
                // When the screen is not resumed, the route is stored and onResume repeats the
                // whole preparation.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    applyTitleBar(route)
                    initializeConversation(route)
                } else {
                    pendingNotificationRoute = route
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                pageDiagnostics?.reportException(error)
                ToastHelper.showText(this@AIChatActivity, getString(R.string.work_chat_device_disconnected_message))
                finish()
            }
        }
    }
    /**
     * Inserts older rounds and restores the anchor item to the same top offset it had before.
     */
    private fun prependRoundsKeepingViewport(
        rounds: List<ChatRound>,
        insertedItemCount: Int,
        fullRounds: List<ChatRound>? = null
    ) {
        val layoutManager = rvMessages.layoutManager as? LinearLayoutManager
        val firstVisibleBeforePrepend = layoutManager?.findFirstVisibleItemPosition() ?: RecyclerView.NO_POSITION
        val lastVisibleBeforePrepend = layoutManager?.findLastVisibleItemPosition() ?: RecyclerView.NO_POSITION
        // Anchor on the first visible position that belongs to a round; fall back to the first visible item.
        val anchorPosition = if (firstVisibleBeforePrepend != RecyclerView.NO_POSITION) {
            (firstVisibleBeforePrepend..lastVisibleBeforePrepend).firstOrNull { position ->
                chatRoundsAdapter.getRoundItemPosition(position) != null
            } ?: firstVisibleBeforePrepend
        } else {
            RecyclerView.NO_POSITION
        }
        // The anchor's current top, or the list's top padding when there is no anchor view.
        val viewportTopBeforePrepend = anchorPosition
            .takeIf { it != RecyclerView.NO_POSITION }
            ?.let { layoutManager?.findViewByPosition(it)?.top }
            ?: rvMessages.paddingTop
        val firstRoundVisibleBeforePrepend = if (anchorPosition != RecyclerView.NO_POSITION) {
            chatRoundsAdapter.getRoundItemPosition(anchorPosition)
        } else {
            null
        }
        // The flag blocks streaming follow until the posted restore finishes.
        if (layoutManager != null && anchorPosition != RecyclerView.NO_POSITION) {
            historyViewportPositioning = true
        }
        // A full rebuild goes through the revision gate. A plain prepend adds the rounds directly.
        if (fullRounds != null) {
            val update = viewModel.buildHistoryUpdate(fullRounds)
            renderUpdateGate.renderIfNewer(update.revision) {
                chatRoundsAdapter.updateRounds(update.rounds)
                true
            }
            schedulePlaybackFrame()
        } else {
            chatRoundsAdapter.addRounds(rounds)
        }
        if (layoutManager == null || anchorPosition == RecyclerView.NO_POSITION) return

        // The anchor is found again from its round's new start plus its item index. Failing that,
        // example: anchor 3 with 10 inserted items becomes position 13.
        val firstVisibleAfterPrepend = firstRoundVisibleBeforePrepend?.let { roundItem ->
            chatRoundsAdapter.findRoundStart(roundItem.roundId)
                ?.plus(roundItem.itemIndex)
        } ?: (anchorPosition + insertedItemCount)
        // Posted so the restore runs after the insertion, then positioning ends and bottom state
        // is refreshed.
        rvMessages.post {
            layoutManager.scrollToPositionWithOffset(firstVisibleAfterPrepend, viewportTopBeforePrepend)
            finishHistoryViewportPositioning()
            updateBottomState()
        }
    }
    private fun presentSystemShare(shareText: String) {
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareText)
        }
        // A chooser with no title around a plain-text ACTION_SEND.
        startActivity(Intent.createChooser(sendIntent, null))
    }
    private fun reattachPendingRenderCompleteIfAny() {
        // Hooks a single pre-draw report only while playback items are queued.
        if (viewModel.peekPlayback() == null) return
        rvMessages.doOnPreDraw { reportRenderCompleteOnPreDraw() }
    }
    fun refreshSidebarMenuDot() {
        if (::sidebarMenuDotView.isInitialized) {
            // The dot follows SidebarManager's unread flag. It is skipped before initViews has
            // bound the view.
            sidebarMenuDotView.visibility = if (SidebarManager.hasUnread()) View.VISIBLE else View.GONE
        }
    }
    /**
     * Removes the temporary animator only while it is still the installed one, so a newer animator
     * is left in place.
     */
    fun releaseThoughtProcessAnimatorWhenIdle(thoughtProcessAnimator: RecyclerView.ItemAnimator) {
        rvMessages.post {
            if (rvMessages.itemAnimator !== thoughtProcessAnimator) return@post
            val layoutInFlow = rvMessages.isComputingLayout || rvMessages.isLayoutRequested
            if (layoutInFlow) {
                // Do not detach it in the middle of layout or pre-layout.
                // Wait for the next frame before checking again.
                rvMessages.doOnPreDraw {
                    releaseThoughtProcessAnimatorWhenIdle(thoughtProcessAnimator)
                }
            } else if (!thoughtProcessAnimator.isRunning) {
                rvMessages.itemAnimator = null
            } else {
                // Keep waiting until the running animations finish.
                thoughtProcessAnimator.isRunning {
                    releaseThoughtProcessAnimatorWhenIdle(thoughtProcessAnimator)
                }
            }
        }
    }

    // Distance the list still has to scroll before the bottom of the last round is fully visible.
    private fun remainingScrollToEnd(): Int {
        val linearLayoutManager =
            rvMessages.layoutManager as? LinearLayoutManager ?: return 0
        val lastRoundView =
            linearLayoutManager.findViewByPosition(chatRoundsAdapter.lastRoundPosition()) ?: return 0
        val bounds = Rect().also {
            linearLayoutManager.getDecoratedBoundsWithMargins(lastRoundView, it)
        }
        val contentBottom = bounds.bottom
        val visibleBottom = rvMessages.height - rvMessages.paddingBottom
        // Example: a last-round bottom of 2100 with height 2000 and bottom padding 100 leaves 200.
        val remain = contentBottom - visibleBottom
        return remain.coerceAtLeast(0)
    }
    /**
     * Logs only real visibility changes. The composer's own auth banner is always hidden here, and
     * the guide bar is re-evaluated because this banner suppresses it.
     */
    internal fun renderAlibabaAuthBanner(alibabaAuthUiState: AuthBannerUpdate) {
        val shouldShow = alibabaAuthUiState.visible
        val previousVisible =
            this::alibabaAuthTopBanner.isInitialized && alibabaAuthTopBanner.visibility == View.VISIBLE
        if (previousVisible != shouldShow) {
            DplLogger.logVerbose(
                LOG_TAG,
                "[AlibabaAuthBanner] visibility $previousVisible -> $shouldShow reason=${alibabaAuthUiState.reason} state=${alibabaAuthUiState.stateSummary} active=${alibabaAuthUiState.pluginActive}"
            )
        }
        alibabaAuthTopBanner.visibility = if (shouldShow) View.VISIBLE else View.GONE
        composeBar.setAlibabaAuthBannerVisible(false)
        notificationGuideBar.updateVisibility()
    }
    /**
     * LOADING and the state screens keep the list INVISIBLE rather than GONE and turn
     * pull-to-refresh off. A stage is recorded only when the state changes.
     */
    private fun renderChatPageState(state: ChatPageState) {
        val previousState = chatPageState

        chatPageState = state
        when (state) {
            ChatPageState.LOADING -> {
                llChatPageState.visibility = View.GONE
                rvMessages.visibility = View.INVISIBLE
                initialLoadingContainer.visibility = View.VISIBLE
                swipeRefresh.isEnabled = false
            }

            ChatPageState.CONTENT -> {
                initialLoadingContainer.visibility = View.GONE
                llChatPageState.visibility = View.GONE
                rvMessages.visibility = View.VISIBLE
            }

            ChatPageState.EMPTY -> {
                initialLoadingContainer.visibility = View.GONE
                rvMessages.visibility = View.INVISIBLE
                tvChatPageState.setText(com.galnetra.android.app.R.string.work_empty_messages)
                btnChatPageRetry.visibility = View.GONE
                llChatPageState.visibility = View.VISIBLE
                swipeRefresh.isEnabled = false
            }

            ChatPageState.ERROR -> {
                initialLoadingContainer.visibility = View.GONE
                rvMessages.visibility = View.INVISIBLE
                tvChatPageState.setText(com.galnetra.android.app.R.string.work_load_failed)
                btnChatPageRetry.visibility = View.VISIBLE
                llChatPageState.visibility = View.VISIBLE
                swipeRefresh.isEnabled = false
            }
        }
        if (previousState != state) {
            pageDiagnostics?.recordStage(
                stage = "page_state",
                fields = mapOf("pageState" to state.name),
            )
        }
    }
    private fun renderConversationOptionBadge(badge: AIChatViewModel.ConversationOptionBadge?) {
        if (badge == null) {
            conversationOptionBadge.visibility = View.GONE
            return
        }

        // A retired option's label gets the retired suffix. Without an event icon the logo plate
        // is hidden, and the label stays.
        val retiredSuffix =
            if (badge.retired) {
                getString(com.galnetra.android.app.R.string.work_conversation_option_retired_suffix)
            } else {
                ""
            }
        val label = "${badge.getDisplayNameOrId()}$retiredSuffix"
        conversationOptionBadge.visibility = View.VISIBLE
        conversationOptionLabel.text = label
        conversationOptionBadge.contentDescription = label

        val iconRes = WorkEventAssets.getEventIconRes(badge.optionId)
        if (iconRes == null) {
            conversationOptionLogoPlate.visibility = View.GONE
            return
        }

        conversationOptionLogoPlate.visibility = View.VISIBLE
        val density = resources.displayMetrics.density
        // Example: density 3 with span 40 gives a 120 × 48 logo and a 144 × 72 plate.
        val logoWidth =
            (WorkEventAssets.getEventSpan(badge.optionId) * density).toInt()
        val logoHeight = (16 * density).toInt()
        val plateInset = (4 * density).toInt()
        conversationOptionLogo.layoutParams = conversationOptionLogo.layoutParams.apply {
            width = logoWidth
            height = logoHeight
        }
        conversationOptionLogoPlate.layoutParams = conversationOptionLogoPlate.layoutParams.apply {
            width = logoWidth + plateInset * 2
            height = logoHeight + plateInset * 2
        }
        conversationOptionLogo.setImageResource(iconRes)
    }
    internal fun renderLinkReadiness(state: LinkReadinessState) {
        // Shown only for VPS links and only while the ask-user panel is hidden.
        if (routeLinkType != RcLinkType.VPS || askUserFloatPanel.visibility == View.VISIBLE) {
            linkStatus.visibility = View.GONE
            return
        }
        when (state.phase) {
            LinkReadinessPhase.IDLE,
            LinkReadinessPhase.CONNECTING,
            LinkReadinessPhase.READY,
            -> {
                // During idle, connecting or ready phases, an ACTIVE sandbox hides the strip.
                // Otherwise it shows progress with connecting or reconnecting text, depending on
                // whether the link was ever ready.
                if (latestVpsSandboxStatus == VpsSandboxStatus.ACTIVE) {
                    linkStatus.visibility = View.GONE
                    return
                }
                linkStatus.visibility = View.VISIBLE
                linkStatusProgress.visibility = View.VISIBLE
                linkStatusWarning.visibility = View.GONE
                linkStatusText.text = getString(
                    if (state.hasEverBeenReady) {
                        com.galnetra.android.app.R.string.work_reconnecting_to_cloud
                    } else {
                        com.galnetra.android.app.R.string.work_connecting_to_cloud
                    }
                )
                linkStatusRetry.visibility = View.GONE
                linkStatus.isClickable = false
            }
            // LOST shows the warning and the retry label and makes the strip clickable, which
            // triggers a connector reload.
            LinkReadinessPhase.LOST -> {
                linkStatus.visibility = View.VISIBLE
                linkStatusProgress.visibility = View.GONE
                linkStatusWarning.visibility = View.VISIBLE
                linkStatusText.text = getString(com.galnetra.android.app.R.string.work_cloud_connection_lost)
                linkStatusRetry.visibility = View.VISIBLE
                linkStatus.isClickable = true
            }
        }
    }
    private fun reportRenderComplete(renderCompleteData: RenderCompleteData) {
        val endMs = System.currentTimeMillis()
        val anchors = TurnAnchorStore.getAnchors(renderCompleteData.requestId)

        fun seconds(
            nowMs: Long,
            startMs: Long?,
        ): Double? {
            // Null when the anchor is missing or later than now. Example: start 1000 ms and end
            // 3500 ms give 2.5.
            return if (startMs == null || nowMs < startMs) null else ((nowMs - startMs) / 1000.0)
        }

        RemoteEventReporter.reportRenderComplete(
            linkType = viewModel.getLinkType(),
            conversationId = renderCompleteData.conversationId,
            messageCount = renderCompleteData.messageCount,
            messageId = renderCompleteData.messageId,
            requestId = renderCompleteData.requestId,
            requestIdMissing = renderCompleteData.requestIdMissing,
            endReason = renderCompleteData.endReason,
            finalizeToRenderCost = seconds(endMs, anchors?.finalizeAt),
            e2eCost = seconds(endMs, anchors?.wsSendAt),
        )
    }
    /**
     * Reports only on a resumed, shown, settled list whose revision has caught up with the view
     * model, with no selection in flux.
     */
    internal fun reportRenderCompleteOnPreDraw() {
        if (!playbackResumed || !rvMessages.isShown ||
            rvMessages.isLayoutRequested || rvMessages.hasPendingAdapterUpdates() ||
            renderUpdateGate.lastRevision < viewModel.getGeneration() || hasDeferredTextSelection()
        ) {
            return
        }
        var renderComplete = viewModel.peekPlayback()
        // Drains queued playback items while the head is a pending stream. It stops on an empty
        // queue or a head that is not pending.
        while (renderComplete != null && viewModel.isPendingStream(renderComplete)) {
            val completed = viewModel.pollPlayback() ?: break
            reportRenderComplete(completed)
            renderComplete = viewModel.peekPlayback()
        }
    }

    /**
     * Sends one history render report per visible child that has an item, a round and a payload.
     */
    private fun reportVisibleHistoryRenderComplete() {
        if (rvMessages.hasPendingAdapterUpdates() || !ViewVisibility.isListActive(
                rvMessages,
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
                historyViewportPositioning
            )
        ) return
        for (index in 0 until rvMessages.childCount) {
            val child = rvMessages.getChildAt(index)
            if (!ViewVisibility.isChildVisible(rvMessages, child)) continue
            val position = rvMessages.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue
            val item = chatRoundsAdapter.getChatItem(position) ?: continue
            val roundKey = chatRoundsAdapter.getRoundItemPosition(position)?.roundId ?: continue
            val payload = viewModel.createRoundPayload(roundKey, item) ?: continue
            RemoteEventReporter.reportHistoryRenderComplete(
                viewModel.getLinkType(),
                payload.conversationId,
                messageCount = payload.messageCount,
                messageId = payload.messageId,
                requestId = payload.requestId,
                requestIdMissing = payload.requestIdMissing,
                endReason = payload.endReason
            )
        }
    }
    internal fun resolveDeviceSubtitle(route: AIChatRoute): String {
        return when (route.linkType) {
            RcLinkType.VPS -> getString(com.galnetra.android.app.R.string.work_sidebar_tab_cloud)
            // The view model's device name is tried first, then the route's. Blank and placeholder
            // names are skipped, and an empty string remains when neither fits.
            RcLinkType.PC -> listOf(viewModel.pcDeviceName(), route.deviceName.orEmpty())
                .firstOrNull { !it.isBlank() && !isPlaceholderDeviceName(it) }
                .orEmpty()
        }
    }
    /**
     * Resets the list container's margin, then posts a bottom scroll if the list was following.
     */
    private fun restoreListInsetAfterPaymentBubble() {
        val container = findViewById<ViewGroup>(com.galnetra.android.app.R.id.fl_chat_list_container) ?: return
        val shouldFollow = scrollPolicy.shouldFollow
        val params = container.layoutParams as? ViewGroup.MarginLayoutParams
        if (params != null && params.bottomMargin != 0) {
            params.bottomMargin = 0
            container.layoutParams = params
        }
        if (shouldFollow) rvMessages.post { executeScrollDecision(ChatScrollDecision.scrollToBottom()) }
    }
    /**
     * Always refreshes the reply presentation. A frame is posted only while resumed and playing,
     * with none pending and the list bound.
     */
    private fun schedulePlaybackFrame() {
        updateReplyPresentation()
        if (!playbackResumed || playbackFrameScheduled || !viewModel.isPlaying()) return
        // The message list may not be bound yet
        if (!::rvMessages.isInitialized) return
        playbackFrameScheduled = true
        rvMessages.postOnAnimation(playbackFrame)
    }
    /**
     * Posts one follow frame only while resumed, auto-scrolling and not positioning.
     */
    private fun scheduleStreamingFollow() {
        if (!playbackResumed || !scrollPolicy.shouldAutoScroll ||
            historyViewportPositioning || streamingFollowScheduled
        ) return
        streamingFollowScheduled = true
        rvMessages.postOnAnimation(streamingFollowFrame)
    }
    private fun scrollRoundToTop(roundId: String) {
        roundTopScroll.scheduleScroll { chatRoundsAdapter.getRoundPosition(roundId) }
    }
    /**
     * Marks positioning and hides the button right away. The posted jump is dropped if a newer
     * scroll started or a sent round became active.
     */
    private fun scrollToBottom() {
        roundTopScroll.restoreViewport()
        stopStreamingFollow()
        val generation = scrollGeneration
        historyViewportPositioning = true
        btnScrollToBottom.setShown(visible = false, animate = false)
        rvMessages.post {
            if (generation != scrollGeneration || scrollPolicy.roundActive) return@post
            // An empty adapter is simply revealed.
            if (chatRoundsAdapter.itemCount2 > 0) {
                scrollToListEnd()
            } else {
                rvMessages.visibility = View.VISIBLE
                finishHistoryViewportPositioning()
            }
        }
    }
    private fun scrollToListEnd() {
        rvMessages.stopScroll()
        val end = chatRoundsAdapter.roundsEndPosition
        if (end < 0) {
            rvMessages.visibility = View.VISIBLE
            finishHistoryViewportPositioning()
            updateBottomState()
            return
        }
        val generation = scrollGeneration
        // An end already in view on a settled list needs no jump: the jump's relayout would run the
        // list's layout listener, which scrolls to the end again on every frame.
        if (!rvMessages.isLayoutRequested && !rvMessages.hasPendingAdapterUpdates() && isMessageEndVisible()) {
            scrollToListEndPass(0, generation)
            return
        }

        (rvMessages.layoutManager as? LinearLayoutManager)?.scrollToPosition(end)
        rvMessages.doOnPreDraw { list ->
            list.postOnAnimation {
                scrollToListEndPass(0, generation)
            }
        }
    }
    /**
     * Each pass scrolls by the remaining distance and checks again on the next frame. Example: 300
     * remaining scrolls 300, the next pass finds 0 and reveals the list.
     */
    internal fun scrollToListEndPass(pass: Int, generation: Int) {
        if (generation != scrollGeneration || scrollPolicy.roundActive) return
        val remaining = remainingScrollToEnd()
        if (remaining > 0 && pass < HISTORY_BOTTOM_CORRECTION_PASSES) {
            rvMessages.scrollBy(0, remaining)
            rvMessages.postOnAnimation { scrollToListEndPass(pass + 1, generation) }
            return
        }
        rvMessages.visibility = View.VISIBLE
        finishHistoryViewportPositioning()
        updateBottomState()
    }
    /**
     * The panel's dismiss hides it. Each layout change keeps the list's bottom padding and the
     * scroll button's margin equal to the panel height, and a taller panel posts a bottom scroll
     * while auto-scrolling.
     */
    private fun setupAskUserPanel() {
        askUserFloatPanel.setOnDismiss { hideAskUserPanel() }
        askUserFloatPanel.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            if (askUserFloatPanel.visibility != View.VISIBLE) return@addOnLayoutChangeListener

            val panelHeight = bottom - top
            if (panelHeight <= 0) return@addOnLayoutChangeListener
            val previousPanelHeight = oldBottom - oldTop
            if (rvMessages.paddingBottom != panelHeight) {
                rvMessages.setPadding(
                    rvMessages.paddingLeft,
                    rvMessages.paddingTop,
                    rvMessages.paddingRight,
                    panelHeight
                )
            }

            (btnScrollToBottom.layoutParams as? FrameLayout.LayoutParams)?.let { params ->
                val bottomMargin = panelHeight + (6 * resources.displayMetrics.density).toInt()
                if (params.bottomMargin != bottomMargin) {
                    params.bottomMargin = bottomMargin
                    btnScrollToBottom.layoutParams = params
                }
            }

            if (panelHeight > previousPanelHeight) {
                rvMessages.post { if (scrollPolicy.shouldAutoScroll) executeScrollDecision(ChatScrollDecision.scrollToBottom()) }
            }
        }
    }
    /**
     * Back closes the drawer only while it slides or is open. Sliding hides the keyboard and
     * clears focus.
     */
    private fun setupChatSidebar() {
        val drawerLayout = findViewById<CustomDrawerLayout>(
            com.galnetra.android.app.R.id.chat_sidebar_drawer
        )
        drawerLayout.setTag("accio_sidebar_drawer_layout")
        drawerLayout.setMainContentView(findViewById(com.galnetra.android.app.R.id.ll_root))
        drawerLayout.setSlideEnabled(true)
        val sidebar = SidebarManager.showSidebar(this, com.galnetra.android.app.R.id.chat_sidebar_container)
        val callback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() = closeSidebar()
        }
        onBackPressedDispatcher.addCallback(this, callback)
        drawerLayout.addDrawerListener(object : CustomDrawerLayout.DrawerListener() {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                if (slideOffset <= 0f) return
                currentFocus?.let { focus ->
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(focus.windowToken, 0)
                    focus.clearFocus()
                }
                callback.setEnabled(true)
            }

            override fun onDrawerOpened(drawerView: View) {
                if (sidebar?.view != null) sidebar.onSidebarOpened()
                callback.setEnabled(true)
            }

            override fun onDrawerClosed(drawerView: View) = callback.setEnabled(false)
        })
    }
    private fun setupKeyboardFallback(rootView: View) {
        val decorView = window.decorView
        decorView.viewTreeObserver.addOnGlobalLayoutListener {
            val visibleFrame = Rect()
            decorView.getWindowVisibleDisplayFrame(visibleFrame)
            val height = decorView.height
            // Example: decor height 2400 gives a threshold of 360 px for the covered part below
            // the visible frame.
            val covered = height - visibleFrame.bottom
            val state = keyboardStateResolver.onObscuredHeight(
                covered,
                (height * 0.15).toInt(),
                navigationBarHeight
            ) ?: return@addOnGlobalLayoutListener
            // Skipped when the visibility and bottom padding already match that state.
            if (state.visible == appliedKeyboardVisible &&
                rootView.paddingBottom == if (state.visible) state.bottomInset else composerRestingBottomInset()
            ) {
                return@addOnGlobalLayoutListener
            }
            applyKeyboardState(rootView, state, rootView.paddingTop)
        }
    }
    private fun setupNavActions() {
        findViewById<View?>(com.galnetra.android.app.R.id.btn_nav_new_task)?.setOnClickListener {
            openHome()
        }
        findViewById<View?>(com.galnetra.android.app.R.id.btn_nav_more)?.setOnClickListener {
            showNavMorePopup(it)
        }
    }
    private fun setupSystemBars() {
        // Status and navigation icons are dark only outside dark mode, and the navigation bar is
        // transparent.
        ImmersionBar.with(this)
            .fitsSystemWindows(false)
            .statusBarColor(com.galnetra.android.app.R.color.accio_surface_1)
            .statusBarDarkFont(!ThemeUtils.isDarkMode())
            .navigationBarColor(android.R.color.transparent)
            .navigationBarDarkIcon(!ThemeUtils.isDarkMode())
            .init()
    }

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
        // Reports the panel opening with its round count and source. Each pick is reported with
        // source "panel" and opens the preview.
        val roundList = viewModel.buildArtifactList()
        AnalyticsReporter.reportPanelToggle(viewModel.getConversationId(), roundList.size, source)
        ArtifactsPanelDialog(
            context = this,
            artifacts = roundList,
            onArtifactSelected = { ref ->
                AnalyticsReporter.reportArtifactClick(viewModel.getConversationId(), ref, "panel")
                viewModel.openArtifactPreview(ref)
            },
            onThumbnail = viewModel::artifactThumbnailRequest,
        ).show()
    }
    // The ask-user panel takes the compose bar's place. Once it is laid out, the list
    // gets bottom padding of the panel's height so the last message stays visible.
    private fun showAskUserPanel(item: AskUserItem) {
        // Playback is stopped first. While a panel is visible, only the same request is rebound,
        // and a different request is ignored.
        viewModel.renderPlayback(false)
        if (askUserFloatPanel.isVisible) {
            if (askUserPanelRequestId == item.requestId) {
                askUserFloatPanel.bind(item)
            }
            return
        }
        askUserPanelRequestId = item.requestId
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        askUserFloatPanel.bind(item)
        askUserFloatPanel.isVisible = true
        composeBar.isVisible = false
        updateTaskBannerVisibility()
        linkStatus.isVisible = false
        askUserFloatPanel.post {
            if (askUserPanelRequestId != item.requestId || !askUserFloatPanel.isVisible) return@post
            val panelHeight = askUserFloatPanel.height
            if (panelHeight <= 0) return@post
            rvMessages.clipToPadding = false
            rvMessages.setPadding(
                rvMessages.paddingLeft,
                rvMessages.paddingTop,
                rvMessages.paddingRight,
                panelHeight,
            )
            // Voids older scroll work and clears the policy's round id before scrolling to the
            // bottom.
            scrollGeneration += 1
            scrollPolicy.clearRoundId()
            scrollToBottom()
        }
    }
    /**
     * Pinning is read only for a non-blank id. The reported action is the opposite of the current
     * pin state, and delete is offered only for saved conversations.
     */
    private fun showNavMorePopup(anchor: View) {
        val conversationId = viewModel.getConversationId()
        val pinned = !conversationId.isBlank() && ConversationStore.isPinned(conversationId)
        val items = mutableListOf(
            PopupWindowMenu.PopupMenuItem(
                getString(R.string.work_artifacts_panel_title),
                R.drawable.ic_work_nav_file,
                onTap = {
                    AnalyticsReporter.reportNavFileClick(viewModel.getConversationId())
                    showArtifactsPanel("nav_file")
                },
            ),
            PopupWindowMenu.PopupMenuItem(
                getString(if (pinned) R.string.work_action_unpin_session else R.string.work_action_pin_session),
                if (pinned) R.drawable.work_unpin_new else R.drawable.work_pin_new,
                onTap = {
                    if (!conversationId.isBlank()) {
                        ConversationStore.togglePin(conversationId)
                        AnalyticsReporter.reportSessionPin(conversationId, if (pinned) "unpin" else "pin")
                    }
                },
            ),
            PopupWindowMenu.PopupMenuItem(
                getString(R.string.work_action_share_session),
                R.drawable.ic_work_menu_share,
                onTap = { handleShareSession() },
            ),
        )
        // Only a saved conversation can be deleted.
        if (!conversationId.isBlank()) {
            items.add(
                PopupWindowMenu.PopupMenuItem(
                    getString(R.string.work_action_delete_session),
                    R.drawable.ic_work_delete_session,
                    R.color.work_error_icon,
                ) { handleDeleteSession() },
            )
        }
        moreMenu.items = items
        moreMenu.show(anchor)
        AnalyticsReporter.reportMoreMenuExposure(conversationId, pinned)
    }
    /**
     * The payment bubble pads the list while shown and restores the inset when hidden.
     */
    private fun showPaymentGuideBubbleIfNeeded() {
        val root = findViewById<ViewGroup>(R.id.ll_root) ?: return
        PaymentGuideBubbleManager.showIfEligible(
            container = root,
            anchor = composeBar,
            offsetDp = 8,
            onShown = { bubble -> applyPaymentBubbleListInset(bubble) },
            onHidden = { restoreListInsetAfterPaymentBubble() },
        )
    }
    private fun showQuotaBubbleIfNeeded(forceRefresh: Boolean) {
        val root = findViewById<ViewGroup>(R.id.ll_root) ?: return
        // Posted so the composer anchor has been laid out before the quota check.
        root.post {
            QuotaBubbleManager.checkAndShow(
                container = root,
                anchor = composeBar,
                anchorBottomOffsetDp = 8,
                forceRefresh = forceRefresh,
                conversationId = viewModel.getConversationId(),
            )
        }
    }
    // Falls back to the payment guide bubble when no quota bubble was shown.
    private fun showQuotaBubbleThenPaymentGuideIfNeeded() {
        val root = findViewById<ViewGroup>(R.id.ll_root) ?: return
        QuotaBubbleManager.checkAndShow(
            container = root,
            anchor = composeBar,
            anchorBottomOffsetDp = 8,
            forceRefresh = true,
            conversationId = viewModel.getConversationId(),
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
        val skills = viewModel.skills.value
        if (skills != null) {
            skillPanelController.setSkills(skills)
            skillPanelController.showSkills(composeBar, skills, query, routeLinkType)
        } else {
            skillPanelController.showLoading(composeBar, query, routeLinkType)
        }
        viewModel.refreshSkillsForPanel()
    }
    /**
     * canPresent gates every piece of UI after the result. onAuthorized runs only once access is
     * confirmed and the screen can still present.
     */
    private fun startAlibabaAuthorization(
        canPresent: () -> Boolean = { true },
        onAuthorized: (() -> Unit)? = null,
    ) {
        ConnectorAuthCoordinator.authorize(this, "alibaba", canPresent = canPresent) { result ->
            if (isFinishing || isDestroyed) return@authorize
            when (result) {
                is ConnectorAuthCoordinator.AuthorizationResult.Success -> {
                    if (canPresent()) {
                        ConnectorBindingController.showAuthSuccess(this, "alibaba")
                    }
                    AccioWorkServices.linkCoordinator.refreshConnectedAuthorizations("alibaba")
                    connectorBindingController?.refreshAccounts()
                    alibabaAuthCoordinator.forceRefresh()
                    onAuthorized?.let {
                        if (canPresent()) {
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
                    AccioDPLToast.showText(this, result.message)
                }
                ConnectorAuthCoordinator.AuthorizationResult.Canceled -> Unit
            }
        }
    }
    /**
     * Removes a posted follow frame and resets its flag, timing and carry.
     */
    private fun stopStreamingFollow() {
        if (this::rvMessages.isInitialized) {
            rvMessages.removeCallbacks(streamingFollowFrame)
        }
        streamingFollowScheduled = false
        streamingFollowFrameAt = 0L
        streamingFollowRemainder = 0.0
    }
    private fun syncComposerInsets() {
        composeBar.post { applyDefaultComposerInsets() }
    }
    /**
     * Accio Work 主 Activity：对话列表、Task 面板。
     *
     * this is the activity for ai chat
     *
     */

    private fun applyDefaultComposerInsets() {
        // Skipped while the ask-user panel or a hidden composer owns the list's bottom spacing.
        // Otherwise padding goes to 0 and the button margin to 6 dp.
        if (askUserFloatPanel.visibility == View.VISIBLE || composeBar.visibility != View.VISIBLE) return
        if (rvMessages.paddingBottom != 0) {
            rvMessages.setPadding(rvMessages.paddingLeft, rvMessages.paddingTop, rvMessages.paddingRight, 0)
        }
        val params = btnScrollToBottom.layoutParams as? FrameLayout.LayoutParams
        if (params != null) {
            val bottomMargin = (6 * resources.displayMetrics.density).toInt()
            if (params.bottomMargin != bottomMargin) {
                params.bottomMargin = bottomMargin
                btnScrollToBottom.layoutParams = params
            }
        }
        updateBottomState()
    }
    private fun trackRenderCompleteOnStreamingEnd() {
        val summary = viewModel.resolveSelectedModel() ?: return
        if (!viewModel.filterMessage(summary)) return
        // Reports on the next pre-draw through PreDrawRenderCompleteRunnable, only when the
        // selected model passes filterMessage.
        OneShotPreDrawListener.add(rvMessages, PreDrawRenderCompleteRunnable(rvMessages, this))
    }
    private fun trackVisibleCards(rv: RecyclerView) {
        val lm = rv.layoutManager as? LinearLayoutManager ?: return
        val first = lm.findFirstVisibleItemPosition()
        val last = lm.findLastVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION || first > last) return
        for (pos in first..last) {
            // Reports artifacts for every visible chat item. Card exposure is sent once per key,
            // which joins conversation, message, card type and content key with underscores.
            val holder = rv.findViewHolderForAdapterPosition(pos) ?: continue
            // Resolve the item from the adapter, falling back to the view's tag.
            val item = (chatRoundsAdapter.getChatItem(pos)
                ?: holder.itemView.getTag(R.id.tag_chat_item)) as? ChatItem
                ?: continue
            Analytics.reportChatItemArtifacts(item)
            val cardType = item.cardType ?: continue
            val context = item.itemContext
            val key =
                "${context.conversationId}_${context.messageId}_${cardType}_${item.exposureContentKey}"
            if (!exposedCardKeys.add(key)) continue
            val exposeProps = buildMap {
                put("cardType", cardType)
                put("conversationId", viewModel.getConversationId().orEmpty())
                put("requestId", item.itemContext.requestId)
                put("messageId", item.itemContext.messageId)
                val cardSource = item.cardSource
                if (cardSource != null) {
                    put("cardSource", cardSource)
                }
            }

            UtTrackManager.trackExposure(
                ":::accio_message.card_exp",
                exposeProps
            )
        }
    }
    private fun tryPrefetchOlderHistory() {
        if (!viewModel.canLoadMoreHistory()) return
        val lm = rvMessages.layoutManager as? LinearLayoutManager ?: return
        val firstVisible = lm.findFirstVisibleItemPosition()
        if (firstVisible == RecyclerView.NO_POSITION) return
        // Example: first visible position 3 triggers a load, position 6 does not.
        if (firstVisible > 5) return

        // 关键：先声明 skipUpdate，再让 VM 异步变更 Timeline
        scrollPolicy.skipNextUpdate()

        val started = viewModel.loadPreviousPage()
        if (!started) {
            // 如果实际没有开始加载，兜底清 skip
            scrollPolicy.onItemsLoaded(0)
        }
    }
    /**
     * Off under touch exploration, when system animators are disabled on API 26 and above, or when
     * the remote flag is "false". The default value is "true".
     */
    private fun typewriterEnabled(): Boolean {
        val am = getSystemService(ACCESSIBILITY_SERVICE) as? AccessibilityManager
        if (am?.isTouchExplorationEnabled == true) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !ValueAnimator.areAnimatorsEnabled()
        ) return false
        val switch = OrangeConfig.getInstance()
            .getConfig("accio_work_agent_config", "android_typewriter_enabled", "true")
        if (switch == "false") return false
        return true
    }
    /**
     * An unknown id is ignored. Otherwise the item is replaced in place and the bar re-rendered.
     */
    private fun updateAttachment(itemId: String, update: (ComposeAttachmentItem) -> ComposeAttachmentItem) {
        val index = pendingAttachments.indexOfFirst { it.id == itemId }
        if (index < 0) return
        pendingAttachments[index] = update(pendingAttachments[index])
        composeBar.setAttachments(pendingAttachments)
    }
    /**
     * Records atBottom. The scroll button shows only when the end is hidden and the list is not
     * auto-scrolling, and it hides without animation.
     */
    private fun updateBottomState() {
        val messageEndVisible = isMessageEndVisible()
        scrollPolicy.atBottom = messageEndVisible
        if (!messageEndVisible && !scrollPolicy.shouldAutoScroll) {
            btnScrollToBottom.setShown(true)
            return
        }
        btnScrollToBottom.setShown(false, false)
    }
    /**
     * The agent comes from the view model, or from the route when the view model has none. The
     * context key joins team, scope, conversation and agent with colons. For "CID-" conversations
     * the scope key is null and the last flag is true.
     */
    private fun updateConnectorBindingContext() {
        val agent: AgentVO? = viewModel.agentInfoLive.value ?: chatRoute?.toAgentVO()
        val selection = if (viewModel.getConnectorSelection() != null) {
            viewModel.getConnectorSelection()
        } else {
            ConnectorSelection()
        }
        connectorBindingController?.updateBinding(
            agent,
            viewModel.resolveConnectorOptions(),
            "chat:${AccioWorkRuntime.currentWorkspace?.teamId}:${viewModel.pluginScopeKey()}" +
                ":${viewModel.getConversationId()}:${agent?.id}",
            selection,
            viewModel.getLinkType(),
            if (!viewModel.getConversationId().startsWith("CID-")) {
                viewModel.pluginScopeKey()
            } else {
                null
            },
            viewModel.getConnectorSelection() != null,
            viewModel.getConversationId().startsWith("CID-")
        )
    }
    // 按视口剩余高度为发出的轮次预留底部空间，必要时把该轮滚到列表顶部。
    private fun updateOutboundRoundSpace(): Boolean {
        val roundId = outboundViewportRoundId ?: return false
        val position = chatRoundsAdapter.findRoundStart(roundId) ?: return false
        val lm = rvMessages.layoutManager as? LinearLayoutManager ?: return false
        val roundView = lm.findViewByPosition(position)
        val lastView = lm.findViewByPosition(chatRoundsAdapter.lastRoundPosition())
        val viewportHeight =
            (rvMessages.height - rvMessages.paddingTop - rvMessages.paddingBottom).coerceAtLeast(0)
        val roundRect = roundView?.let { view -> Rect().also { lm.getDecoratedBoundsWithMargins(view, it) } }
        val lastRect = lastView?.let { view -> Rect().also { lm.getDecoratedBoundsWithMargins(view, it) } }
        if (viewportHeight <= 0) return false
        // Example: viewport 1700, round top 200, last bottom 900 give a 1000 px spacer. Both views
        // missing leaves the spacer unchanged, and one missing sets it to 0.
        val space: Int? = when {
            roundRect != null && lastRect != null ->
                (viewportHeight - (lastRect.bottom - roundRect.top)).coerceAtLeast(0)
            roundView == null && lastView == null -> null
            else -> 0
        }
        if (space != null) {
            chatRoundsAdapter.showSpacer(space)
        }
        // While the round is active with no snapshot pending, a round top away from the padding
        // top is jumped there. The true result makes the pre-draw cancel this frame.
        if (scrollPolicy.roundActive && !roundTopScroll.isSnapshotPending &&
            roundRect != null && roundRect.top != rvMessages.paddingTop
        ) {
            lm.scrollToPositionWithOffset(position, 0)
            return true
        }
        return false
    }
    /**
     * Pushes the generating state to the scroll button and composer, and to the notification guide
     * on change. A quota check runs only from a settled pre-draw that the round tracker approves.
     */
    private fun updateReplyPresentation(fromPreDraw: Boolean = false) {
        if (!::composeBar.isInitialized || !::rvMessages.isInitialized) return
        val shouldUpdate = if (fromPreDraw && playbackResumed && rvMessages.isShown) {
            val roundTracker = viewModel.roundTracker()
            roundTracker.shouldRender(
                renderUpdateGate.lastRevision, viewModel.isPlaying(),
                !rvMessages.isLayoutRequested
                        && !rvMessages.hasPendingAdapterUpdates()
                        && !rvMessages.isComputingLayout()
                        && !hasDeferredTextSelection(),
                viewModel.hasMessagesChanged()
                        && renderUpdateGate.lastRevision >= viewModel.getGeneration()
            )
        } else {
            false
        }
        val generating = viewModel.isResponding()
        if (::btnScrollToBottom.isInitialized) {
            btnScrollToBottom.setGenerating(generating)
        }
        if (lastComposeGenerating != generating) {
            lastComposeGenerating = generating
            composeBar.setStreaming(generating)
            handleNotificationGuideStreaming(generating)
        }
        if (shouldUpdate) showQuotaBubbleThenPaymentGuideIfNeeded()
    }
    private fun updateTaskBannerTouchDelegate() {
        if (!::taskBannerTouchDelegateParent.isInitialized || !::taskBanner.isInitialized) return
        // post 到消息队列后再计算
        taskBannerTouchDelegateParent.post {
            // The delegate is removed while the slot is hidden or the banner has no size.
            if (taskBannerSlot.visibility != View.VISIBLE || taskBanner.width <= 0 || taskBanner.height <= 0) {
                taskBannerTouchDelegateParent.touchDelegate = null
                return@post
            }

            val parentLoc = IntArray(2)
            val bannerLoc = IntArray(2)

            taskBannerTouchDelegateParent.getLocationInWindow(parentLoc)
            taskBanner.getLocationInWindow(bannerLoc)

            // bannerRect 在 parent 坐标系下的左上/右下
            val left = bannerLoc[0] - parentLoc[0]
            // Example: parent at y 100 and banner at y 260 in the window give a top of 160 in
            // parent coordinates.
            val top = bannerLoc[1] - parentLoc[1]
            val right = left + taskBanner.width
            val bottom = top + taskBanner.height

            val bannerRectInParent = Rect(left, top, right, bottom)
            taskBannerTouchDelegateParent.touchDelegate = TouchDelegate(bannerRectInParent, taskBanner)
        }

    }

    private fun updateTaskBannerVisibility() {
        // Shown only beside a visible composer with at least one unfinished task.
        val compose = composeBar.visibility == View.VISIBLE
        val shouldShow = compose && taskBanner.hasTasks() && !taskBanner.allTasksCompleted()
        taskBannerSlot.isVisible = shouldShow
        updateTaskBannerTouchDelegate()
    }
    /**
     * Whether to forward a gesture is decided on ACTION_DOWN over the collapsed strip of an
     * expanded banner. The whole gesture then goes to the banner in its own coordinates, and
     * forwarding ends on UP or CANCEL.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (!::taskBanner.isInitialized || !taskBanner.expanded || taskBanner.visibility != View.VISIBLE) {
            forwardingTaskBannerTouch = false
        } else {
            val isStart = ev.actionMasked == MotionEvent.ACTION_DOWN
            if (isStart) {
                forwardingTaskBannerTouch = isTouchInsideTaskBanner(ev.rawX, ev.rawY)
            }

            if (forwardingTaskBannerTouch) {
                val bannerLocation = IntArray(2)
                taskBanner.getLocationOnScreen(bannerLocation)
                val translated = MotionEvent.obtain(ev)
                translated.setLocation(ev.rawX - bannerLocation[0], ev.rawY - bannerLocation[1])
                val consumed = taskBanner.dispatchTouchEvent(translated)
                translated.recycle()
                if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
                    forwardingTaskBannerTouch = false
                }
                return consumed
            }
        }
        return super.dispatchTouchEvent(ev)
    }
    // Same checks as the local isCurrent of authorizeConnectorFromCard, with the captured agent id
    // passed in as contextKey, for the confirmed path that runs after the card's confirmation.
    internal fun isCurrent(
        conversationId: String,
        linkType: RcLinkType,
        contextKey: String,
        sessionGateway: AccioWorkSessionGateway,
        item: ConnectorAuthItem,
    ): Boolean = !isFinishing && !isDestroyed &&
        viewModel.getConversationId() == conversationId &&
        viewModel.getLinkType() == linkType &&
        sessionGateway.resolveAgentId(linkType) == contextKey &&
        MessageStore.getMessages(conversationId).any { it.id == item.itemContext.messageId }
    /**
     * Ali1688 cards are authorized through confirmAndAuthorize, Alibaba cards after Alibaba
     * authorization. A 1688 reauthorization without a target account only shows a toast, and any
     * other card is ignored.
     */
    internal fun authorizeConnectorFromCard(item: ConnectorAuthItem) {
        val provider = when {
            item.isAli1688Connector -> "ali1688"
            item.isAlibaba -> "alibaba"
            else -> return
        }
        val conversationId = item.itemContext.conversationId
        val linkType = viewModel.getLinkType()
        val sessionGateway = AccioWorkServices.sessionGateway
        val agentId = sessionGateway.resolveAgentId(linkType)
        fun isCurrent(): Boolean {
            return !isFinishing && !isDestroyed &&
                viewModel.getConversationId() == conversationId &&
                viewModel.getLinkType() == linkType &&
                sessionGateway.resolveAgentId(linkType) == agentId &&
                MessageStore.getMessages(conversationId).any { it.id == item.itemContext.messageId }
        }
        if (!isCurrent()) return

        if (item.isAli1688Connector &&
            item.reauthorize &&
            item.targetAccountId == null
        ) {
            AccioDPLToast.showText(
                this,
                getString(R.string.work_binding_target_unavailable),
            )
            return
        }
        // Account refresh after OAuth runs only if the card still belongs to the current
        // conversation.
        val authorize: () -> Unit = {
            AIChatActivityOAuthCoordinator.launchAuthorize(
                activity = this,
                linkType = linkType,
                provider = provider,
                onResult = {
                    if (isCurrent()) connectorBindingController?.refreshAccounts()
                },
            )
        }
        if (item.isAli1688Connector) {
            connectorBindingController?.confirmAndAuthorize(item.targetAccountId, authorize)
            return
        }

        startAlibabaAuthorization(::isCurrent, authorize)
    }
    override fun closeSidebar() {
        SidebarManager.closeSidebar(this)
    }
    override fun closeSidebarImmediately() {
        SidebarManager.closeSidebarImmediately(this)
    }
    override fun collapseSidebarToHome() {
        openHome()
    }
    internal val screenshotFeedbackConversationId: String
        get() = viewModel.getConversationId()
    /**
     * Searches visible items bottom-up for the first non-blank request id in their tags. Otherwise
     * it uses the newest stored message that has one, or an empty string.
     */
    internal val screenshotFeedbackRequestId: String
        get() {
            if (!::rvMessages.isInitialized) return ""
            val manager = rvMessages.layoutManager as? LinearLayoutManager ?: return ""
            val start = manager.findFirstVisibleItemPosition()
            val end = manager.findLastVisibleItemPosition()
            if (start == RecyclerView.NO_POSITION || end == RecyclerView.NO_POSITION) return ""
            for (position in end downTo start) {
                val chatItem = rvMessages
                    .findViewHolderForAdapterPosition(position)
                    ?.itemView
                    ?.getTag(R.id.tag_chat_item) as? ChatItem
                val requestId = chatItem
                    ?.itemContext
                    ?.requestId
                    .orEmpty()
                if (requestId.isNotBlank()) return requestId
            }
            // No visible item carries a request id; use the latest one from the local conversation history.
            val conversationId = viewModel.getConversationId()
            if (conversationId.isBlank()) return ""
            return MessageStore.getMessages(conversationId)
                .reversed()
                .firstNotNullOfOrNull { message ->
                    message.requestId?.takeIf { it.isNotBlank() }
                }
                .orEmpty()
        }
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The attach controller handles results first. Unhandled results go to the superclass.
        if (::attachController.isInitialized && attachController.onActivityResult(requestCode, resultCode, data)) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Diagnostics creation may fail without stopping the screen. Any exception during creation
        // is reported and then rethrown.
        pageDiagnostics = runCatching {
            ChatPageDiagnostics.create(
                activity = this,
                restored = savedInstanceState != null,
            )
        }.getOrNull()
        try {
            super.onCreate(savedInstanceState)
            pageDiagnostics?.recordStage("super_created")
            setContentView(R.layout.activity_ai_chat)
            setupChatSidebar()
            pageDiagnostics?.attachRoot(findViewById(R.id.ll_root))
            pageDiagnostics?.recordStage("content_inflated")
            LocalBroadcastManager.getInstance(this).registerReceiver(
                sourcingInquiryReceiver,
                IntentFilter("com.galnetra.work.ACTION_SOURCING_INQUIRY"),
            )

            val route = AIChatRoute.fromIntent(intent)
            pageDiagnostics?.recordRoute(route)

            chatRoute = route
            routeLinkType = route.linkType
            val conversationIdValue = route.conversationId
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
            if (route.deviceId != null) {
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
     * Cancels binding work and drops the interceptor before the controller is cleared. The pending
     * first turn is released only when finishing, and a cache write is scheduled after
     * super.onDestroy.
     */
    override fun onDestroy() {
        connectorBindingController?.cancelPendingWork()
        viewModel.setInterceptor(null)
        connectorBindingController = null
        if (::roundTopScroll.isInitialized) {
            roundTopScroll.release()
        }
        if (isFinishing) {
            viewModel.releasePendingFirstTurn()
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
        notificationGuideDialog.onHostDestroy()
        notificationGuideBar.release()
        super.onDestroy()
        val cid = viewModel.getConversationId()
        if (cid.isNotEmpty()) {
            ConversationRepository.scheduleCacheWrite(cid)
        }
    }
    override fun onPause() {
        // Ends all scroll work and playback frames, and tells the view model to go to background.
        // The state is preserved across configuration changes.
        roundTopScroll.restoreViewport()
        rvMessages.stopScroll()
        finishHistoryViewportPositioning()
        stopStreamingFollow()
        playbackResumed = false
        rvMessages.removeCallbacks(playbackFrame)
        playbackFrameScheduled = false
        viewModel.syncPlayback(
            foreground = false,
            preserve = isChangingConfigurations,
            enabled = null,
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
        // Resumes playback with typewriterEnabled deciding whether typing is animated, and posts
        // the first frame.
        playbackResumed = true
        lastPlaybackFrameAt = 0L
        viewModel.syncPlayback(
            foreground = true,
            preserve = false,
            enabled = typewriterEnabled(),
        )
        schedulePlaybackFrame()
        tvTaskName.isSelected = true
        pendingNotificationRoute?.let { route ->
            pendingNotificationRoute = null
            prepareNotificationConversation(route)
        }

        RemoteEventReporter.trackPageView("accio_work_chat")
        pageDiagnostics?.onResume()

        // Mark this conversation as the current one.
        val cid = viewModel.getConversationId()
        // Sets this conversation as current. Temporary "pending-" ids are not subscribed.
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
        notificationGuideDialog.onHostResume()
        notificationGuideBar.updateVisibility()
        pageDiagnostics?.recordStage("resume_complete")
    }
    override fun onStop() {
        pageDiagnostics?.recordStage("stop")
        super.onStop()
        // Only clear when the current conversation is still this activity's.
        val myCid = viewModel.getConversationId()
        val current = ConversationRepository.currentConversationId
        // Clears the current conversation only when it is still this one, or when both ids are
        // empty.
        if (current == myCid || myCid.isEmpty() && current.isNullOrEmpty()) {
            ConversationRepository.setCurrentConversation("")
        }
    }
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        pageDiagnostics?.recordStage(
            stage = "window_focus",
            fields = mapOf("hasFocus" to hasFocus.toString()),
        )
    }
    /**
     * Closes the skill popup before authorization starts.
     */
    internal fun showAlibabaAuthConsent() {
        dismissSkillPanelIfShowing()
        startAlibabaAuthorization()
    }
    // ====== SidebarHost ======
    override fun openSettings(context: Context?) {
        SidebarManager.showSettings(this)
    }
    /**
     * Releases the pending first turn, closes the sidebar at once, opens home and finishes.
     */
    override fun openHome() {
        viewModel.releasePendingFirstTurn()
        closeSidebarImmediately()
        RouteConfig.getInstance().getRouteApi().jumpPage(this, "enalibaba://home")
        finish()
    }
    override fun openSidebarMessenger() {
        closeSidebarImmediately()
        RouteConfig.getInstance().getRouteApi().jumpPage(this, "enalibaba://home?frag=Messenger")
    }
    override fun openNotifications(context: Context?) {
        RouteConfig.getInstance().getRouteApi().jumpPage(this, "enalibaba://msgBoxList?")
    }
    /**
     * Each call creates a fresh UUID and uses it for both the page id and the track id.
     */
    override fun getPageInfo(): UTPageTrackInfo = UTPageTrackInfo("aiChat").apply {
        val id = UUID.randomUUID().toString()
        setPageId(id)
        setPageTrackId(id)
    }
    override fun openSidebar() {
        viewModel.releasePendingFirstTurn()
        SidebarManager.openSidebar(this)
    }
    /** Delegates to the current sidebar host, if any. */
    override fun refreshSidebarNotificationUnread() {
        SidebarManager.host?.refreshSidebarNotificationUnread()
    }
    /**
     * Both counts are 0 when no sidebar host is registered.
     */
    override fun sidebarNotificationUnreadCount(): Int {
        return SidebarManager.host?.sidebarNotificationUnreadCount() ?: 0
    }
    override fun sidebarUnreadBadgeCount(): Int {
        return SidebarManager.host?.sidebarUnreadBadgeCount() ?: 0
    }
}

// Drops the temporary item animator once the list is still idle and the animator is still installed.
private fun authorizeConnectorFromCardOnConfirmed(
    host: AIChatActivity,
    requestType: RcLinkType,
    xz: ConnectorAuthItem,
    requestDeviceId: String,
    requestAuthKey: String,
    provider: String,
    gateway: AccioWorkSessionGateway,
) {
    // The callback resumes the coroutine at most once with whether the result was Success. The
    // isActive check avoids resuming after cancellation.
    host.lifecycleScope.launch {
        val success = kotlinx.coroutines.suspendCancellableCoroutine<Boolean> { cont ->
            AIChatActivityOAuthCoordinator.launchAuthorize(host, requestType, provider) { result ->
                if (cont.isActive) cont.resumeWith(Result.success(result is ConnectorAuthCoordinator.AuthorizationResult.Success))
            }
        }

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

        // Only a successful, still-current authorization moves on to the confirmed step.
        if (success) {
            authorizeConnectorFromCardConfirmed(requestType, xz, provider, host, requestDeviceId, requestAuthKey, gateway)
        }
    }
}
/**
 * The request is still current only when the screen is alive, its non-empty requestDeviceId equals
 * the conversation id, link type and agent id match, the card's dismiss key is unregistered, and
 * any pending request for it belongs to that conversation.
 */
private fun authorizeConnectorFromCardIsCurrent(
    host: AIChatActivity,
    requestDeviceId: String,
    requestType: RcLinkType,
    requestAuthKey: String,
    gateway: AccioWorkSessionGateway,
    xz: ConnectorAuthItem,
): Boolean {
    if (host.isFinishing || host.isDestroyed) return false
    if (requestDeviceId.isEmpty() || requestDeviceId != host.viewModel.getConversationId()) return false
    if (requestType != host.viewModel.getLinkType()) return false
    if (requestAuthKey != gateway.resolveAgentId(requestType)) return false
    if (KeyRegistry.containsKey(xz.dismissKey)) return false
    val pendingRequest = RequestStore.findRequest(xz.requestId)
    val pendingConversation = pendingRequest?.conversationId
    return pendingConversation == null || pendingConversation == requestDeviceId
}
