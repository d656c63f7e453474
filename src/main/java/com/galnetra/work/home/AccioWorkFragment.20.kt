package com.galnetra.work.home

import android.alibaba.member.base.MemberInterface
import android.alibaba.support.base.fragment.ParentBaseFragment
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import com.galnetra.android.app.R
import com.galnetra.work.aichat.dialog.AgentSwitcherBottomSheetFragment
import com.galnetra.work.aichat.dialog.ConversationOptionSheetFragment
import com.galnetra.work.home.dialog.WorkEnvironmentController
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.agentinstall.AccioWorkConversationOption
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.view.ShadowContainer
import com.galnetra.work.space.AccioWorkSpaceActivity
import com.galnetra.work.space.PcSpaceMismatchDialog
import com.galnetra.work.space.SpaceErrorDescriber
import com.alibaba.intl.android.picture.widget.LoadableImageView
import unnamed.DailyCreditsPanel
import unnamed.DplLogger
import unnamed.PromotionNotice
import unnamed.Sample
import unnamed.SampleSelector
import unnamed.UtTrackManager

class AccioWorkFragment : ParentBaseFragment(), AccioWorkHomeController {
    companion object {
        private const val TAG = "AccioWork-Fragment"
        private const val EVENTPACK_TICKET_SHEET_TAG = "eventpack_tickets"
    }

    private lateinit var dailyCreditsBanner: ShadowContainer
    private lateinit var dailyCreditsIcon: LoadableImageView
    private lateinit var dailyCreditsTitle: TextView
    private lateinit var dailyCreditsSubtitle: TextView
    private lateinit var dailyCreditsAction: TextView
    private var displayedPromotionNotice: PromotionNotice? = null
    private var displayedDailyCreditsPanel: DailyCreditsPanel? = null
    private var pendingDailyCreditsPanel: DailyCreditsPanel? = null
    private var isDailyCreditsBannerAppearancePending = false
    private var isDailyCreditsBannerDismissing = false

    internal var selectedAgent: AgentVO? = null
    internal var selectedConversationOption: AccioWorkConversationOption? = null
    internal var environmentController: WorkEnvironmentController? = null
    internal var shownPcSpaceMismatch: AccioWorkRuntime.ActiveNotice? = null
    private var pcSpaceGuide: PcSpaceMismatchDialog? = null

    private fun shouldHidePersonalSubscriptionEntry(): Boolean {
        val rcLinkType = viewModel.linkTypeFlow.value
        val workspace = AccioWorkRuntime.currentWorkspace
        return GuideStateResolver.isTeamPcActive(rcLinkType == RcLinkType.PC, workspace?.isTeamSpace() == true)
    }

    private fun shouldShowRecommendedRefresh(recommendedSamples: List<Sample>, isUnbound: Boolean): Boolean {
        // The refresh entry needs more than three distinct samples. For example, five samples with
        // two duplicates leave three, so the entry stays hidden.
        return !isUnbound && SampleSelector.dedupeSamples(recommendedSamples).size > 3
    }

    private fun showAgentSwitcher() {
        val linkType = viewModel.linkTypeFlow.value
        viewModel.refreshAgents()
        val agents = orderedHomeSwitcherAgents()
        UtTrackManager.trackExposure(
            pageName = ":::accio_message.agent_panel_exp",
            args = mapOf(
                "entrySource" to "home",
                "agentCount" to agents.size.toString(),
                "agentNameList" to trackingList(agents.map { it.name }),
                "agentTypeList" to trackingList(agents.map { it.agentType ?: "" }),
                "selectedAgentId" to selectedAgent?.id.orEmpty(),
                "rcLinkType" to linkType.name,
            ),
        )
        AgentSwitcherBottomSheetFragment.open(
            fragmentManager = parentFragmentManager,
            selectedAgentId = onboardingAgent()?.id.orEmpty(),
            linkType = linkType,
            aiAgentVisible = true,
            onAiAgentClickedWhenHiddenForPc = { if (isAdded && view != null) showEnvironmentSheet() },
            callback = AgentSwitcherCallback(this),
            onAgentSelected = { agent ->
                if (linkType == viewModel.linkTypeFlow.value) {
                    viewModel.findInstalledAgent(agent.id)?.let { installed ->
                        applySelectedHomeAgent(installed, linkType, "switch_panel")
                    }
                }
            },
        )
    }

    private fun showConversationOptionSheet() {
        val catalog = exhibitionCoordinator.cachedCatalog ?: return
        exhibitionCoordinator.reselectScheduledOption()
        // The scope is captured before the sheet opens, so isPickValid can reject a pick made
        // after the scope has changed.
        val scope = exhibitionCoordinator.cachedScope
        if (exhibitionCoordinator.hasCachedOptions()) {
            DplLogger.logInfo(TAG, "[AW_EXHIBITION] options_sheet_open source=cached")
        }
        val selectedId = selectedConversationOption?.id
        ConversationOptionSheetFragment.show(
            fragmentManager = parentFragmentManager,
            title = catalog.label,
            options = exhibitionCoordinator.displayOptions,
            selectedOptionId = selectedId.orEmpty(),
            onOptionSelected = { option ->
                if (isAdded && view != null && exhibitionCoordinator.isPickValid(scope, option)) {
                    exhibitionCoordinator.selectOption(option, selectedId)
                }
            },
        )
    }

    private fun showDailyCreditsBanner(panel: DailyCreditsPanel) {
        // A banner that is fading out counts as not visible. Showing a panel during the fade
        // cancels it, replays the appearance and tracks exposure again.
        val bannerWasVisible = dailyCreditsBanner.visibility == View.VISIBLE && !isDailyCreditsBannerDismissing
        if (isDailyCreditsBannerDismissing) {
            cancelDailyCreditsBannerAnimation()
        }
        dailyCreditsTitle.text = buildDynamicCopyRichText(panel.titleItems)
        dailyCreditsSubtitle.text = buildDynamicCopyRichText(panel.subtitleItems)
        dailyCreditsSubtitle.isVisible = panel.subtitleText.isNotEmpty()
        dailyCreditsIcon.setImageResource(R.drawable.work_ic_money_funds)
        panel.iconUrlText?.let { dailyCreditsIcon.load(it) }
        // The previous panel's action and click listener are cleared so they cannot act on the new
        // panel.
        dailyCreditsAction.isVisible = false
        dailyCreditsAction.setOnClickListener(null)
        // The banner holds one item at a time. Showing this panel drops any pending panel and any
        // promotion notice.
        pendingDailyCreditsPanel = null
        displayedDailyCreditsPanel = panel
        displayedPromotionNotice = null
        dailyCreditsBanner.isVisible = true
        dailyCreditsBanner.bringToFront()
        // The banner stays laid out but transparent while the content above the category bar is
        // hidden. It only takes input when it can actually be seen.
        dailyCreditsBanner.alpha = if (shouldHideContentAboveCategoryBar()) 0f else 1f
        dailyCreditsBanner.isEnabled = dailyCreditsBanner.alpha > 0.01f
        if (!bannerWasVisible) {
            isDailyCreditsBannerAppearancePending = true
        }
        updateDailyCreditsBannerAppearance()
        updateDailyCreditsBannerAutoDismiss()
        if (!bannerWasVisible) {
            trackDailyCreditsExposure(panel)
        }
    }

    private fun showEnvironmentSheet() {
        if (requireLoginForHomeAction("environment")) {
            completeEnvironmentGuide()
            environmentController?.show()
        }
    }

    private fun showEventpackTicketSheet(sourcePage: String): Boolean {
        val fragmentManager = childFragmentManager
        // If the sheet is already showing, a second copy is not added and false is returned.
        if (fragmentManager.findFragmentByTag(EVENTPACK_TICKET_SHEET_TAG) != null) return false
        if (!MemberInterface.S().c0()) {
            openWorkHomeSignIn(sourcePage)
            return false
        }

        // The sheet is created by class name. If the class is missing or is not a DialogFragment,
        // a toast is shown and false is returned.
        val sheet = runCatching {
            fragmentManager.fragmentFactory.instantiate(
                requireContext().classLoader,
                "com.galnetra.android.home.eventpack.EventpackTicketsBottomSheet",
            ) as DialogFragment
        }.getOrNull() ?: run {
            Toast.makeText(requireContext(), R.string.work_eventpack_ticket_unavailable, Toast.LENGTH_SHORT).show()
            return false
        }

        sheet.show(fragmentManager, EVENTPACK_TICKET_SHEET_TAG)
        return true
    }

    internal fun showPcSpaceMismatchIfNeeded() {
        if (!isAdded || !isResumed || viewModel.linkTypeFlow.value != RcLinkType.PC) return
        // An open guide blocks new ones. The dismiss listener below resets pcSpaceGuide so the
        // next call can show one.
        if (pcSpaceGuide?.isShowing == true) return
        val runtime = AccioWorkRuntime
        val notice = runtime.selectedPcLink
        // With no pending notice, the last shown one is forgotten, so an equal notice arriving
        // later can be shown again.
        if (notice == null) {
            shownPcSpaceMismatch = null
            return
        }
        val state = runtime.sessionStateFlow.value
        // Only a notice for the current account and device is shown, and only once. Comparing
        // against shownPcSpaceMismatch stops a repeat call from showing the same notice again.
        if (notice.accountIdValue != state.accountId ||
            notice.deviceIdValue != runtime.pcManager.currentDeviceId() ||
            notice == shownPcSpaceMismatch
        ) return
        shownPcSpaceMismatch = notice
        // 空间名依次取：快照里的团队名、已加载团队列表中同 ID 的团队、个人空间
        val teamName = notice.snapshotValue?.teamName ?: run {
            val team = state.availableTeams.firstOrNull { it.teamId == notice.snapshotValue?.identity?.teamId }
            if (team != null) {
                team.teamName
            } else {
                notice.snapshotValue?.identity
                    ?.takeIf { it.teamId == null }
                    ?.let { getString(R.string.work_space_personal_label) }
            }
        }
        val workspaceDisplayName = if (teamName != null) {
            getString(R.string.work_space_pc_mismatch, teamName)
        } else {
            getString(R.string.work_space_pc_mismatch_unknown)
        }
        val target = notice.snapshotValue?.identity
        // 目标空间为个人空间，或目标团队在已加载的团队列表中
        val isTargetAvailable = target != null
            && (target.teamId == null || state.availableTeams.any { it.teamId == target.teamId })
        // The notice is cleared on both paths, so it is used up whether or not a dialog opens. A
        // notice that is not initial, or whose target team is not in the loaded list, is dropped
        // silently.
        if (!notice.initialValue || !isTargetAvailable) {
            runtime.clearNotice(notice)
            return
        }
        runtime.clearNotice(notice)
        val targetIo = target?.let { SpaceErrorDescriber.describe(it.teamId) } ?: "unknown"
        pcSpaceGuide = PcSpaceMismatchDialog(
            requireContext(),
            workspaceDisplayName,
            targetIo,
            { AccioWorkSpaceActivity.launch(requireContext(), false, "pc_mismatch") },
        ).also { guide ->
            guide.setOnDismissListener { pcSpaceGuide = null }
            guide.show()
        }
    }

}
