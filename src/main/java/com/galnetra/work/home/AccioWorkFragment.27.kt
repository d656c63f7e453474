package com.galnetra.work.home

import android.alibaba.support.analytics.PageTrackInfo
import android.alibaba.support.analytics.UTPageTrackInfo
import android.alibaba.support.base.fragment.ParentBaseFragment
import android.view.View
import com.galnetra.work.home.widget.HomeAgentContentTransition
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.agentinstall.AccioWorkConversationOption
import com.galnetra.work.sdk.agentinstall.AccioWorkConversationOptionsCatalog
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.widget.ComposeBar
import unnamed.ComposePluginItem
import unnamed.DailyCreditsPanel
import unnamed.PromotionNotice
import unnamed.Sample
import unnamed.SessionHolder
import unnamed.TopRightPromotion

class AccioWorkFragment : ParentBaseFragment(), AccioWorkHomeController {

    companion object {
        /**
         * Held in the companion, so one flag is shared by every instance in the process and a
         * dismissal outlives the fragment being recreated. Only the redeem reload below resets it.
         */
        private var isDailyCreditsBannerDismissedInSession = false

        @JvmStatic
        val newInstance: AccioWorkFragment
            get() = AccioWorkFragment()
    }

    private var dailyCreditsRequestAccountId: String? = null
    private var dailyCreditsVisibilityAccountId: String? = null
    private var displayedDailyCreditsPanel: DailyCreditsPanel? = null
    private var displayedPromotionNotice: PromotionNotice? = null
    private var pendingDailyCreditsPanel: DailyCreditsPanel? = null
    private var pendingPromotionNotice: PromotionNotice? = null
    private var promotionTopRight: TopRightPromotion? = null

    /**
     * Reload promotion-related fragment state after redeem succeeded.
     */
    fun reloadPromotionAfterRedeemSuccess() {
        // A redeem result can arrive after the fragment is detached. Nothing is reset or requested
        // then.
        if (!isAdded) return
        // Cleared first so the banner may show again in this session, even if it was dismissed.
        isDailyCreditsBannerDismissedInSession = false
        promotionTopRight = null
        pendingPromotionNotice = null
        displayedPromotionNotice = null
        pendingDailyCreditsPanel = null
        displayedDailyCreditsPanel = null
        // All cached panel, notice and account state is cleared before the hide and request below,
        // so they start from empty state.
        dailyCreditsVisibilityAccountId = null
        dailyCreditsRequestAccountId = null
        hideDailyCreditsBanner()
        requestDailyCreditsBannerIfNeeded()
    }

    private var selectedAgent: AgentVO? = null
    private var selectedConversationOption: AccioWorkConversationOption? = null

    override fun syncSelectedAgent() {
        // Without a view there is nothing to sync, and the fragment skips refreshing space info
        // too.
        if (view == null) return
        syncPreferredAgent()
        viewModel.onHomeReappeared()
        AccioWorkRuntime.instance.refreshSpaceInfo()
        // The banner request is scheduled only while resumed.
        if (isResumed) scheduleDailyCreditsBannerRequest()
    }

    override fun getPageInfo(): PageTrackInfo? = UTPageTrackInfo("accio_work_home")

    /**
     * Exhaustive over the enum, so a new action fails to compile until it gets a scene.
     */
    private fun ComposeBar.PlaceholderAction.loginScene(): String = when (this) {
        ComposeBar.PlaceholderAction.ATTACH -> "attach"
        ComposeBar.PlaceholderAction.CLIPBOARD -> "plugin"
        ComposeBar.PlaceholderAction.MODE -> "permission_mode"
        ComposeBar.PlaceholderAction.MIC -> "voice"
        ComposeBar.PlaceholderAction.PROJECT -> "project"
    }

    data class CarouselContent(
        val samples: List<Sample>,
        val body: HomeAgentContentTransition.Frame,
        val categories: View?,
        val heading: View,
    )

    data class OnboardingOwnedPlugin(
        val id: String,
        val agentId: String,
        val linkType: RcLinkType,
    )

    data class PendingOnboardingReference(
        val generation: Long,
        val onboardingId: String,
        val position: Int,
        val source: String,
        val category: String,
        val categoryPosition: Int,
        val queryPosition: Int,
        val samplePosition: Int,
        val agentType: String,
        val startedAt: Long,
        val agentId: String,
        val linkType: RcLinkType,
        val queryText: String,
        val pluginCode: String?,
        val configuredPluginId: String?,
        val skillId: String?,
        val pluginRequested: Boolean,
        val skillRequested: Boolean,
        val resolvedPlugin: ComposePluginItem? = null,
        val resolutionErrorCode: String? = null,
    )

    inner class ExhibitionHost : AccioWorkExhibitionCoordinator.Host {
        override fun targetDeviceId(linkType: RcLinkType): String? = viewModel.getLinkKey(linkType)

        override fun environmentId(): String = viewModel.homeKey

        override fun isLoggedIn(): Boolean = this@AccioWorkFragment.isLoggedIn()

        override fun currentAccountId(): String? = SessionHolder.reference.accountId()

        override fun currentAgents(): List<AgentVO> = viewModel.agentsFlow.value

        override fun selectedAgent(): AgentVO? = this@AccioWorkFragment.selectedAgent

        override fun currentLinkType(): RcLinkType = this@AccioWorkFragment.viewModel.linkTypeFlow.value

        override fun renderConversationOption(
            catalog: AccioWorkConversationOptionsCatalog?,
            selected: AccioWorkConversationOption?,
        ) {
            // Callbacks can arrive after the view is destroyed. They are dropped then.
            if (!this@AccioWorkFragment.isAdded || view == null) return
            // The id is compared before the assignment below overwrites the old option. Null to
            // null counts as unchanged.
            val changed = selectedConversationOption?.id != selected?.id
            selectedConversationOption = selected
            this@AccioWorkFragment.renderConversationOptionEntry(catalog, selected)
            // Onboarding is re-rendered only when the option id changes, not on every catalog
            // render.
            if (changed) renderOnboardingForCurrentAgent()
        }

        override fun onConversationOptionAuthorized() {
            if (!this@AccioWorkFragment.isAdded || view == null) return
            resumePendingOptionSubmitIfReady()
        }

        override fun switchHomeAgent(agent: AgentVO, reason: String) {
            if (!isAdded || view == null) return
            // Keeps the current link type. Switches made by the coordinator are applied without
            // animation.
            applySelectedHomeAgent(agent, viewModel.linkTypeFlow.value, animate = false)
        }
    }
}
