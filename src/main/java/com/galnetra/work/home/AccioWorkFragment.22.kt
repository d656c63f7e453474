package com.galnetra.work.home

import android.alibaba.member.base.MemberInterface
import android.alibaba.support.base.fragment.ParentBaseFragment
import android.alibaba.track.base.BusinessTrackInterface
import android.alibaba.track.base.model.TrackMap
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.galnetra.android.app.R
import com.galnetra.work.aichat.ChatPageDiagnostics
import com.galnetra.work.connectors.ConnectorBindingController
import com.galnetra.work.home.widget.HomeAgentContentTransition
import com.galnetra.work.home.widget.WorkAgentCarouselView
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.agentinstall.AccioWorkConversationOption
import com.galnetra.work.session.PendingReferenceStore
import com.galnetra.work.widget.ComposeAttachmentItem
import com.galnetra.work.widget.ComposeBar
import java.util.UUID
import unnamed.AccioDPLToast
import unnamed.DailyCreditsPanel
import unnamed.HomeSubscriptionSnapshot
import unnamed.MembershipInfo
import unnamed.OnboardingCategory
import unnamed.UtTrackManager

class AccioWorkFragment : ParentBaseFragment(), AccioWorkHomeController {
    companion object

    private val pendingAttachments = mutableListOf<ComposeAttachmentItem>()

    private lateinit var agentCarousel: WorkAgentCarouselView

    private lateinit var composeBar: ComposeBar

    private var carouselBarTransition: HomeAgentContentTransition? = null

    private var carouselBodyTransition: HomeAgentContentTransition? = null

    private var carouselHeadingTransition: HomeAgentContentTransition? = null

    private var connectorBindingController: ConnectorBindingController? = null

    private var environmentGuide: WorkEnvironmentGuideView? = null

    private lateinit var heroStack: ViewGroup

    private var homeExposureTracked = false

    private var isHomeVisibleByHost: Boolean? = null

    private var onboardingOwnedPlugin: OnboardingOwnedPlugin? = null

    private lateinit var onboardingQueryContainer: LinearLayout

    private var pendingBlankTapFocusClear = false

    private var pendingOptionSubmit: PendingOptionSubmit? = null

    private var pendingResumeRetryCount = 0

    private var pendingSubmit: PendingSubmit? = null

    private var pluginSelectionRevision = 0L

    private var previewHomeAgent: AgentVO? = null

    private var selectedAgent: AgentVO? = null

    private var selectedConversationOption: AccioWorkConversationOption? = null

    private var onboardingCategories: List<OnboardingCategory> = emptyList()

    private fun submit(
        question: String,
        resumed: PendingSubmit? = null,
    ) {
        // A swipe in progress means the target agent is not settled yet, so the submit is failed
        // rather than sent to whichever agent is mid-transition.
        if (::agentCarousel.isInitialized && agentCarousel.isScrolling) {
            failPendingTask(question, "agent_switching")
            return
        }
        // A blank question still counts as user intervention when at least one attachment has
        // finished uploading, since that alone is sendable.
        if (question.isBlank()) {
            if (pendingAttachments.any { it.isUploaded() }) {
                markAttributionUserIntervention()
            }
        } else {
            markAttributionUserIntervention()
        }
        if (!hasSessionForSubmit()) {
            failPendingTask(question, "login_required")
            // A resumed submit keeps its original snapshot, so a second login detour does not
            // replace the captured agent, plugins and owner id with the current screen state.
            pendingSubmit = resumed ?: PendingSubmit(
                question,
                viewModel.linkTypeFlow.value,
                displayedHomeAgent(),
                displayedPluginIds(),
                onboardingOwnedPlugin?.ownerId,
            )
            requireLoginForHomeAction("submit")
            return
        }
        // Nothing is sent when the question is blank and no attachment is uploaded; the call then
        // ends without a failure report.
        if (!question.isBlank() || pendingAttachments.any { it.isUploaded() }) {
            val display = homeAgentPresentation()
            // The agent captured in a resumed submit takes precedence over the one on screen; with
            // neither, the submit is dropped silently.
            val agent = resumed?.agentValue ?: display.selectedAgent ?: return
            val useResolvedAgent = resumed != null || display.isSelectedLocal()
            // A resumed or local agent is sent without an id, so the click event reports an empty
            // agentId and the agent key is looked up with null.
            val agentId = if (useResolvedAgent) null else agent.id
            if (AccioWorkRuntime.sessionStateFlow.value.isSwitching()) {
                failPendingTask(question, "space_switching")
                AccioDPLToast.showText(requireContext(), getString(R.string.work_loading))
                return
            }
            val controller = connectorBindingController
            updateConnectorBindingContext(agent)
            // These values are captured before authorization so the callback can compare them with
            // the state at resume time.
            val queryAtSubmit = composeBar.buildFinalQuery()
            val attachmentsAtSubmit = pendingAttachments.toList()
            val skillIdsAtSubmit = composeBar.selectedSkillIds()
            val pluginSelectionRevisionAtSubmit = pluginSelectionRevision
            val modelIdAtSubmit = viewModel.homeTabState.value.readId()
            // Only an explicit false stops here; with no controller the comparison is null ==
            // false, so the submit continues.
            if (
                controller?.ensureAuthorized {
                    // Resume only if nothing changed while authorization was pending.
                    if (isResumed &&
                        isHomeVisibleByHost != false &&
                        composeBar.buildFinalQuery() == queryAtSubmit &&
                        pendingAttachments == attachmentsAtSubmit &&
                        composeBar.selectedSkillIds() == skillIdsAtSubmit &&
                        pluginSelectionRevision == pluginSelectionRevisionAtSubmit &&
                        viewModel.homeTabState.value.readId() == modelIdAtSubmit
                    ) {
                        submit(question, resumed)
                    }
                } == false
            ) {
                return
            }
            // The connector entry is shown and the submit ends; the user must pick a connector and
            // submit again.
            if (controller?.isSelectionRequired() == true) {
                controller.showEntryDefault()
                return
            }
            markAttributionUserIntervention()
            val blockedMessage = viewModel.pcStatusMessage
            if (blockedMessage != null) {
                failPendingTask(question, "environment_not_ready")
                UtTrackManager.trackCustom(
                    ":::accio_message.send_blocked",
                    mapOf(
                        "errorCode" to "pc_submit_unavailable",
                        "errorType" to "business",
                        "errorStage" to "precheck",
                        "rcLinkType" to viewModel.linkTypeFlow.value.name,
                    ),
                )
                AccioDPLToast.showText(requireContext(), blockedMessage)
                return
            }
            // An option id is sent only for an agent chosen on screen that has conversation
            // options, a pending intent and no cached options; otherwise null.
            val modelOptionId = if (
                !useResolvedAgent &&
                agent.hasConversationOptions == true &&
                exhibitionCoordinator.isPendingIntentFor(agent) &&
                !exhibitionCoordinator.hasCachedOptions()
            ) {
                selectedConversationOption?.id
            } else {
                null
            }
            // Pending state is cleared before launching so a later login or resume does not replay
            // this submit.
            pendingSubmit = null
            pendingOptionSubmit = null
            pendingResumeRetryCount = 0
            viewModel.requestLinkRefresh()
            val selectedModel = viewModel.refreshHomeTab()
            // The compose bar's built query wins; the raw question is used only when that query is
            // blank.
            val queryText = composeBar.buildFinalQuery().takeIf { it.isNotBlank() } ?: question
            val uploaded = pendingAttachments.filter { it.isUploaded() }.map { it.toAttachment() }
            // One id ties together the diagnostics stage, the click event and the chat launch.
            val chatLaunchId = UUID.randomUUID().toString()
            ChatPageDiagnostics.recordStage(
                traceId = chatLaunchId,
                stage = "home_submit",
                fields = mapOf(
                    "queryLength" to queryText.length.toString(),
                    "rcLinkType" to viewModel.linkTypeFlow.value.name,
                ),
            )
            UtTrackManager.trackClick(
                ":::accio_message.send_clk",
                mapOf(
                    "chatLaunchId" to chatLaunchId,
                    "queryLength" to queryText.length.toString(),
                    "attachmentCount" to uploaded.size.toString(),
                    "skillCount" to composeBar.selectedSkillIds().size.toString(),
                    "pluginCount" to viewModel.selectedPluginIds.size.toString(),
                    "agentId" to agentId.orEmpty(),
                    "model" to selectedModel.readId(),
                    "rcLinkType" to viewModel.linkTypeFlow.value.name,
                ),
            )
            // Set before launchChat and reset below only when navigation fails.
            viewModel.cachedSetup?.setRefreshing(true)
            // Resumed values win so plugins and binding owner captured before login are reused
            // even if the selection changed since.
            val scopedPluginIds = resumed?.referencedPluginIdsValue ?: displayedPluginIds()
            val explicitPluginBindingId = resumed?.explicitPluginBindingId ?: onboardingOwnedPlugin?.ownerId
            val connectorSelection = controller?.buildConnectorSelection()
            val connectorId = controller?.selectedConnectorId()
            val navigated = viewModel.launchChat(
                question = queryText,
                agent = agent,
                isLocalAgent = useResolvedAgent,
                hostPluginIds = scopedPluginIds,
                attachments = uploaded,
                chatLaunchId = chatLaunchId,
                modelOptionId = modelOptionId,
                pendingAttributionReference = PendingReferenceStore.issueReference(
                    question = queryText,
                    agentKey = viewModel.getAgentKey(agentId),
                ),
                connectorSelection = connectorSelection,
                connectorId = connectorId,
                explicitPluginBindingId = explicitPluginBindingId,
            )
            if (!navigated) {
                // Undo the refreshing state when navigation to the chat page fails.
                viewModel.cachedSetup?.setRefreshing(false)
                failPendingTask(question, "navigation_failed")
            }
        }
    }

    private fun syncPreferredAgent() {
        val target = viewModel.environmentKey ?: return
        // Runs only when the environment key names a different agent; if that agent is not in the
        // current list, the selection is left as is.
        if (target != selectedAgent?.id) {
            val selected = viewModel.agentsFlow.value.firstOrNull { it.id == target } ?: return
            // The preview is dropped so the newly selected agent is what gets rendered.
            previewHomeAgent = null
            selectedAgent = selected
            viewModel.applySelection(AgentHomeSelector.HomeSelection(selected))
            viewModel.initializePluginDraft(selected.id)
            renderAgent()
        }
    }

    private fun MembershipInfo.toWorkHomeSubscriptionSnapshot(
        isTeamSpace: Boolean,
    ): HomeSubscriptionSnapshot {
        // A missing subscription means no upgrade support; team spaces report the member's
        // available credits instead of the value from MemberInterface.
        return HomeSubscriptionSnapshot(
            isPaidUser = isPaidUser(),
            supportUpgrade = subscription?.supportUpgrade ?: false,
            totalCredits = if (isTeamSpace) {
                memberAvailableCredits
            } else {
                MemberInterface.S().w(this)
            },
            upgradeBtnText = upgradeBtn?.guideText,
        )
    }

    private fun trackDailyCreditsDisappear(
        panel: DailyCreditsPanel,
        reason: String,
    ) {
        BusinessTrackInterface.r().V(
            pageInfo,
            ":::accio_page.daily_credits_disappear",
            TrackMap()
                .addMap("title", panel.titleText)
                .addMap("subtitle", panel.subtitleText)
                .addMap("reason", reason),
        )
    }

    private fun trackDailyCreditsExposure(panel: DailyCreditsPanel) {
        UtTrackManager.trackExposure(
            ":::accio_page.daily_credits_exp",
            mapOf(
                "title" to panel.titleText,
                "subtitle" to panel.subtitleText,
            ),
        )
    }

    private fun trackEnvironmentGuideClick(target: String) {
        // No click is recorded unless the guide exists and is currently shown in the compose bar.
        if (environmentGuide == null || !composeBar.environmentGuideVisible) {
            return
        }
        UtTrackManager.trackClick(
            ":::accio_input.environment_guide_clk",
            mapOf(
                "pageId" to "accio_work_home",
                "rcLinkType" to viewModel.linkTypeFlow.value.name,
                "target" to target,
            ),
        )
    }

    private fun trackHomeExposureIfNeeded() {
        if (homeExposureTracked) {
            return
        }
        // The flag is set first, so the exposure is sent at most once per fragment instance.
        homeExposureTracked = true
        UtTrackManager.trackExposure(
            ":::accio_page.home_exp",
            mapOf(
                "pageId" to "accio_work_home",
                "entrySource" to "home",
                "homeState" to if (isLoggedIn()) "ready" else "logged_out",
                "rcLinkType" to viewModel.linkTypeFlow.value.name,
                "agentCount" to viewModel.agentsFlow.value.size.toString(),
                "onboardingCount" to onboardingCategories.size.toString(),
                "isLoggedIn" to isLoggedIn().toString(),
            ),
        )
    }

    private fun trackSkillPanelExposure(
        agentId: String,
        skillCount: Int,
    ) {
        UtTrackManager.trackExposure(
            ":::accio_message.skill_panel_exp",
            mapOf(
                "skillCount" to skillCount.toString(),
                "agentId" to agentId,
                "rcLinkType" to viewModel.linkTypeFlow.value.name,
            ),
        )
    }
    /**
     * Values are joined with "|", and any "|" inside a value becomes a fullwidth "｜" so the result
     * splits back cleanly: ["a|b", "c"] gives "a｜b|c"; an empty list gives "".
     */
    private fun trackingList(values: List<String>): String {
        return values.joinToString(separator = "|") { value ->
            value.replace("|", "｜")
        }
    }

    private fun updateAssistantHeroVisibility(assistantHero: android.view.View) {
        val keyboardVisible = isHomeKeyboardVisible()
        if (keyboardVisible) {
            pauseEnvironmentGuide()
        }
        // Clearing focus after a blank tap waits until the keyboard is hidden, then moves focus to
        // the focus sink.
        if (!keyboardVisible && pendingBlankTapFocusClear) {
            pendingBlankTapFocusClear = false
            view?.findViewById<android.view.View?>(R.id.accio_work_focus_sink)?.requestFocus()
        }
        // Late-initialised views are checked because this can run before they are bound.
        if (::composeBar.isInitialized) {
            composeBar.setKeyboardVisible(keyboardVisible)
        }
        // Once the onboarding container exists, hero visibility is left to
        // updateOnboardingVisibility.
        if (::onboardingQueryContainer.isInitialized) {
            updateOnboardingVisibility()
        } else {
            assistantHero.visibility =
                if (shouldHideContentAboveCategoryBar()) View.GONE else View.VISIBLE
        }
    }

    private fun updateAttachment(
        itemId: String,
        transform: (ComposeAttachmentItem) -> ComposeAttachmentItem,
    ) {
        // An unknown item id is ignored; a match is replaced in place, keeping attachment order.
        val index = pendingAttachments.indexOfFirst { it.readItemId() == itemId }
        if (index >= 0) {
            pendingAttachments[index] = transform(pendingAttachments[index])
            composeBar.setAttachments(pendingAttachments)
            if (pendingAttachments.isEmpty()) {
                applyAttributionAgentDecisionIfReady()
            }
        }
    }

    private fun updateCarouselContentPreview(
        from: AgentVO,
        to: AgentVO,
        progress: Float,
    ) {
        val root = view as? ViewGroup ?: return
        // The body transition is required; the bar and heading transitions are optional.
        val bodyTransition = carouselBodyTransition ?: return
        // No outgoing frame is built when the from agent is already displayed, because the live
        // content stands in for it.
        val outgoing = if (displayedHomeAgent().id == from.id) {
            null
        } else {
            prepareCarouselContent(from)
        }
        // No incoming frame is built when from and to are the same agent.
        val incoming = if (to.id == from.id) {
            null
        } else {
            prepareCarouselContent(to)
        }
        val queryList = root.findViewById<View>(R.id.accio_work_onboarding_queries)
        val queryTop = queryList.top.toFloat()
        val heroContent = root.findViewById<View>(R.id.accio_work_hero_content)
        // Body bounds are relative to heroStack, the query list's left edge to the root, and the
        // heading's bounds to its own parent.
        val homeContentBounds = HomeAgentContentTransition.boundsInHost(heroContent, heroStack)
        val queryLeft = HomeAgentContentTransition.boundsInHost(queryList, root).left
        bodyTransition.setFrames(
            outgoing?.let { bodyPreview(homeContentBounds, it) },
            incoming?.let { bodyPreview(homeContentBounds, it) },
        )

        val barTransition = carouselBarTransition
        barTransition?.setViews(
            outgoing?.let { barPreview(queryLeft, queryTop, queryList, it) },
            incoming?.let { barPreview(queryLeft, queryTop, queryList, it) },
        )
        // Frames are set before update so progress applies to the agents just prepared.
        bodyTransition.update(progress)
        barTransition?.update(progress)

        val heading = root.findViewById<View>(R.id.accio_work_home_heading)
        val headingBounds =
            HomeAgentContentTransition.boundsInHost(heading, heading.parent as ViewGroup)
        carouselHeadingTransition?.setViews(
            outgoing?.let { headingPreview(headingBounds, it) },
            incoming?.let { headingPreview(headingBounds, it) },
        )
        carouselHeadingTransition?.update(progress)
    }

}
