package com.galnetra.work.aichat

import android.alibaba.support.base.activity.ParentBaseActivity
import android.nirvana.core.bus.route.annotation.RouteScheme
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galnetra.android.app.R
import com.galnetra.work.aichat.route.AIChatRoute
import com.galnetra.work.aichat.view.ChatRecyclerView
import com.galnetra.work.connectors.ConnectorBindingController
import com.galnetra.work.link.LinkReadinessPhase
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.store.AgentStateStore
import com.galnetra.work.sdk.auth.ConnectorSelection
import com.galnetra.work.sidebar.SidebarHost
import com.galnetra.work.sidebar.SidebarSettingsLauncher
import com.galnetra.work.widget.ComposeAttachController
import com.galnetra.work.widget.ComposeAttachmentItem
import com.galnetra.work.widget.ComposeBar
import com.galnetra.work.widget.ComposeExtraAction
import com.galnetra.work.widget.ComposeModelPanelController
import com.galnetra.work.widget.ComposePluginPanelController
import com.galnetra.work.widget.ComposeSkillPanelController
import unnamed.AccioDPLToast
import unnamed.AnalyticsReporter
import unnamed.DplLogger
import unnamed.LinkReadinessState
import unnamed.ModelVO
import unnamed.PageTransitionHelper
import unnamed.SessionHolder
import unnamed.Skill
import kotlin.Result

/**
 * Both schemes open this screen.
 */
@RouteScheme(scheme_host = ["aiChat", "accioworkchat"])
class AIChatActivity : ParentBaseActivity(), SidebarHost, SidebarSettingsLauncher {
  companion object {
    private fun onLinkRetryClicked(
      activity: AIChatActivity,
      v: View,
    ) {
      val state = activity.latestLinkReadiness
      // Reloads only after the link is lost; a null readiness state is ignored.
      if (state?.linkPhase == LinkReadinessPhase.LOST) {
        activity.viewModel.reloadConnectors()
      }
    }

    private fun onAuthBannerClicked(
      activity: AIChatActivity,
      v: View,
    ) {
      activity.showAlibabaAuthConsent()
    }

    private fun onAuthCoordinatorClicked(
      activity: AIChatActivity,
      v: View,
    ) {
      activity.getAlibabaAuthCoordinator().startAuthorization()
    }

    private fun onAuthSettingsClicked(
      activity: AIChatActivity,
      v: View,
    ) {
      activity.showAlibabaAuthConsent()
    }

    private fun onRestartSessionClicked(
      activity: AIChatActivity,
      v: View,
    ) {
      activity.viewModel.restartSession()
    }

    private fun onScrollToBottomClicked(
      activity: AIChatActivity,
      v: View,
    ) {
      // Bumps the generation and cancels any running scroll before the jump, so an in-flight fling
      // or round-top animation cannot override the scroll to the bottom.
      activity.scrollGeneration++
      activity.roundTopScroll.cancel()
      activity.userScrollInProgress = false
      activity.rvMessages.stopScroll()
      activity.scrollPolicy.onJumpToBottom()
      activity.executeScrollDecision(ChatScrollDecision.scrollToBottom)
    }

    private fun onScrollToggle(
      activity: AIChatActivity,
      isNear: Boolean,
    ) {
      if (isNear) {
        // End visibility is captured only when a touch starts, and before touching is set, so the
        // policy sees the state from before the gesture.
        activity.scrollPolicy.setEndVisibleOnTouch(activity.isMessageEndVisible())
      }
      activity.scrollPolicy.setTouching(isNear)
    }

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
      // Reacts only to height changes: 0..1200 becoming 0..900 syncs insets, while a move with the
      // same height does not.
      if (bottom - top != oldBottom - oldTop) {
        activity.syncComposerInsets()
      }
    }

    private fun onSidebarClicked(
      activity: AIChatActivity,
      v: View,
    ) {
      activity.openSidebar()
    }

    private fun isScrollIdleForLayout(activity: AIChatActivity): Boolean =
      !activity.historyViewportPositioning &&
        !activity.scrollPolicy.isRestoring() &&
        !activity.scrollPolicy.isAdjusting()

    private fun finishHistoryReveal(activity: AIChatActivity) {
      // The list is made visible before positioning ends, so the bottom state is computed on a
      // shown list.
      activity.rvMessages.visibility = android.view.View.VISIBLE
      activity.finishHistoryViewportPositioning()
      activity.updateBottomState()
    }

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
      // Runs only when the list's bottom edge moves up, for example from 1800 to 1100 when the
      // keyboard opens; growth and sideways changes are ignored.
      if (bottom < oldBottom) {
        // Posted so the check runs after the new layout has settled.
        activity.rvMessages.post {
          if (!activity.scrollPolicy.isPinnedToBottom()) {
            val focused = activity.rvMessages.findFocus()
            if (focused != null) {
              // Walk up to the direct child of the list that holds the focused view.
              var target: android.view.View = focused
              // The loop stops at the list or at the first parent that is not a View, so the check
              // below skips focus that never reaches a direct child.
              while (target.parent != activity.rvMessages && target.parent is android.view.View) {
                target = target.parent as android.view.View
              }
              if (target.parent == activity.rvMessages) {
                // A one-pixel strip at the child's bottom edge asks the list to bring that edge on
                // screen, keeping the line being edited visible above the shrunken viewport.
                val rect =
                  android.graphics.Rect(
                    0,
                    target.height - 1,
                    target.width,
                    target.height,
                  )
                activity.rvMessages.requestChildRectOnScreen(target, rect, false)
              }
            }
          } else {
            activity.executeScrollDecision(ChatScrollDecision.scrollToBottom)
          }
        }
      }
    }

    private fun onSwipeStateChanged(activity: AIChatActivity) {
      // A null loading value is not false, so it falls into the history request branch.
      if (activity.viewModel.isLoading.value == false) {
        activity.swipeRefresh.setRefreshing(false)
        activity.swipeRefresh.setEnabled(false)
      } else {
        activity.scrollPolicy.onHistoryRefresh()
        // When no earlier page is requested, the insert count is reset to 0 and the spinner
        // stopped, because no insert will arrive to finish the refresh.
        if (!activity.viewModel.requestEarlierHistory()) {
          activity.scrollPolicy.setHistoryInsertCount(0)
          activity.swipeRefresh.setRefreshing(false)
        }
      }
    }

    private fun onSubmitText(
      activity: AIChatActivity,
      text: String,
    ) {
      activity.updateReplyPresentation()
      // Submission is blocked while a reply is streaming or questions are pending for this
      // conversation, but the reply presentation is refreshed first either way.
      if (activity.viewModel.isResponding()) return
      if (AgentStateStore.getQuestionList(activity.viewModel.conversationId).isNotEmpty()) return
      // Only uploaded attachments go out as image URLs, while the snapshot below keeps every
      // pending item for comparison.
      val imageUrls = activity.pendingAttachments.filter { it.isUploaded }.map { it.toAttachment() }
      val connectorIds = activity.viewModel.resolveConnectorOptions()
      DplLogger.debug("AccioWork-PluginRoute", "onSubmit: referencedIds=$connectorIds cid=${activity.viewModel.conversationId}")
      val skillIds = activity.composeBar.selectedSkillIds()
      // toList copies the list, so clearing pendingAttachments after sending does not change the
      // snapshot.
      val attachmentsSnapshot = activity.pendingAttachments.toList()
      val modelSnapshot = activity.viewModel.connectionEvents.value?.readId()
      val sent = activity.viewModel.sendMessage(
        text = text,
        imageUrls = imageUrls,
        skillIds = skillIds,
        connectorOptions = connectorIds,
      ) {
        // Resubmit only if the composer still holds exactly what was sent.
        if (activity.composeBar.buildFinalQuery() != text ||
          activity.pendingAttachments != attachmentsSnapshot ||
          activity.composeBar.selectedSkillIds() != skillIds ||
          activity.viewModel.resolveConnectorOptions() != connectorIds ||
          activity.viewModel.connectionEvents.value?.readId() != modelSnapshot
        ) {
          return@sendMessage
        }
        activity.composeBar.submit()
      }
      // A refused send leaves text, attachments and focus in place so the user can try again.
      if (!sent) return
      activity.pendingAttachments.clear()
      activity.composeBar.setAttachments(activity.pendingAttachments)
      activity.composeBar.clear()
      activity.composeBar.clearInputFocusAndHideKeyboard()
    }

    private fun removeAttachment(
      activity: AIChatActivity,
      itemId: String,
    ) {
      // Removes every item with this id, so duplicates go too; an unknown id changes nothing,
      // though the composer is still refreshed.
      activity.pendingAttachments.removeAll { it.id == itemId }
      activity.composeBar.setAttachments(activity.pendingAttachments)
    }

    private fun clearAttachments(activity: AIChatActivity) {
      activity.pendingAttachments.clear()
      activity.composeBar.setAttachments(activity.pendingAttachments)
    }

    private fun currentSessionKey(): String = SessionHolder.require().sessionKey()

    private fun clearSkillPanel(activity: AIChatActivity) {
      // Guards the lateinit field, which throws if it is read before it has been assigned.
      if (activity::skillPanelController.isInitialized) {
        activity.skillPanelController.dismissPopup()
      }
    }

    private fun onSkillQueryChanged(
      activity: AIChatActivity,
      query: String,
    ) {
      activity.showSkillPanel(query)
    }

    private fun onSkillInserted(
      activity: AIChatActivity,
      skill: Skill,
    ) {
      activity.composeBar.insertSkill(skill)
    }

    private fun onRefreshRequested(activity: AIChatActivity) {
      AnalyticsReporter.reportClick(activity.viewModel.conversationId)
      // When sendEnabled is false or null, playback is rendered instead of stopping the stream.
      if (activity.viewModel.sendEnabled.value == true) {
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

    private fun onVoiceClicked(activity: AIChatActivity) {
      activity.dismissSkillPanelIfShowing()
      activity.composeBar.clearInputFocusAndHideKeyboard()
      activity.ensureVoiceController().startVoiceInput()
    }

    private fun onAuthConsentRequested(activity: AIChatActivity) {
      activity.showAlibabaAuthConsent()
    }

    private fun syncConnectorSelection(activity: AIChatActivity) {
      // Does nothing until the binding controller exists.
      activity.connectorBindingController?.let { controller ->
        activity.viewModel.setSendEnabledFlag(controller.isSendEnabled())
        activity.viewModel.updateConnectorSelection(
          controller.currentSelection(),
        )
      }
    }

    private fun applyConnectorSelection(
      activity: AIChatActivity,
      selection: ConnectorSelection,
    ) {
      activity.viewModel.updateConnectorSelection(selection, true)
    }

    private fun onPluginSetBinding(
      activity: AIChatActivity,
      pluginId: String,
      selected: Boolean,
      _current: Set<Long>,
      complete: (Result<Set<Long>?>) -> Unit,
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
        // The failure toast is shown after the caller has been completed.
        result.exceptionOrNull()?.let {
          AccioDPLToast.show(
            activity,
            AccioWorkRuntime.toUserMessage(it),
          )
        }
      }
      activity.updateConnectorBindingContext()
    }

    private fun onAttachClicked(
      activity: AIChatActivity,
      anchor: View,
    ) {
      activity.dismissSkillPanelIfShowing()
      activity.attachController.toggleMenu(anchor)
    }

    private fun showModelPanel(activity: AIChatActivity) {
      activity.dismissSkillPanelIfShowing()
      // Models are refreshed before targetSelections is read, so the panel shows the refreshed
      // list.
      activity.viewModel.refreshModelsForPanel()
      val models = activity.viewModel.targetSelections
      // With no model id the panel marks "auto" as current.
      val current = activity.viewModel.connectionEvents.value?.readId() ?: "auto"
      activity.modelPanelController.showSheet(activity.composeBar, models, current, activity.routeLinkType)
    }

    private fun onPluginPanelToggle(
      activity: AIChatActivity,
      anchor: View,
    ) {
      // The same control both opens and closes the plugin popup.
      if (
        activity.pluginPanelController.isPopupShowing()
      ) {
        activity.pluginPanelController.dismissPopup()
      } else {
        activity.dismissSkillPanelIfShowing()
        activity.viewModel.prefetchPluginsForPanel()
        val plugins = activity.viewModel.filterPlugins()
        val boundIds = activity.viewModel.resolveConnectorOptions().toSet()
        activity.pluginPanelController.show(
          anchor = activity.composeBar,
          plugins = plugins,
          boundIds = boundIds,
          linkType = activity.routeLinkType,
          requiredPluginIds = activity.viewModel.requiredPluginIds,
          contextKey = activity.viewModel.contextKey,
        )
      }
    }

    private fun handleComposeExtraAction(
      activity: AIChatActivity,
      action: ComposeExtraAction,
    ) {
      when (action) {
        ComposeExtraAction.ENVIRONMENT -> {
        }
        ComposeExtraAction.PERMISSION_MODE -> {
          activity.dismissSkillPanelIfShowing()
          activity.onModeClicked()
        }
        ComposeExtraAction.PROJECT -> {
          AccioDPLToast.show(
            activity,
            activity.getString(R.string.work_workspace_edit_unsupported_toast),
          )
        }
        ComposeExtraAction.CONNECTION_RETRY -> {
          activity.viewModel.reloadConnectors()
        }
      }
    }

    private fun handlePlaceholderAction(
      activity: AIChatActivity,
      action: ComposeBar.PlaceholderAction,
    ) {
      when (action) {
        ComposeBar.PlaceholderAction.MODE -> {
          activity.dismissSkillPanelIfShowing()
          activity.onModeClicked()
        }
        ComposeBar.PlaceholderAction.PROJECT -> {
          AccioDPLToast.show(
            activity,
            activity.getString(R.string.work_workspace_edit_unsupported_toast),
          )
        }
        else -> Unit
      }
    }
  }

  private val scrollPolicy = ChatScrollState()
  private val pendingAttachments = mutableListOf<ComposeAttachmentItem>()
  internal lateinit var routeLinkType: RcLinkType

  private var scrollGeneration = 0
  private var userScrollInProgress = false
  private var historyViewportPositioning = false
  internal var latestLinkReadiness: LinkReadinessState? = null

  private lateinit var roundTopScroll: PageTransitionHelper
  private lateinit var attachController: ComposeAttachController
  private lateinit var modelPanelController: ComposeModelPanelController
  private var pageDiagnostics: ChatPageDiagnostics? = null
  internal lateinit var pluginPanelController: ComposePluginPanelController
  private lateinit var skillPanelController: ComposeSkillPanelController

  internal lateinit var composeBar: ComposeBar
  private lateinit var rvMessages: ChatRecyclerView
  private lateinit var swipeRefresh: SwipeRefreshLayout
  private var connectorBindingController: ConnectorBindingController? = null

  private fun initializeConversation(route: AIChatRoute) {
    composeBar.visibility = android.view.View.VISIBLE
    pageDiagnostics?.recordStage("view_model_init_enter")
    viewModel.setInterceptor(null)
    viewModel.applyRoute(route)
    // The interceptor is cleared while the route is applied and installed only afterwards, so
    // applying the route never goes through the retry hook.
    viewModel.setInterceptor { retry ->
      onInitRetry(this, retry)
    }
    pageDiagnostics?.recordStage("view_model_initialized")
    initPluginState()
    initAlibabaAuthState()
    // Pull to refresh starts disabled and is turned on only by later state.
    swipeRefresh.isEnabled = false
    observeData()
    pageDiagnostics?.recordStage("create_complete")
  }

}
