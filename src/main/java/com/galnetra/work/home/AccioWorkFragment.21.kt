package com.galnetra.work.home

import android.alibaba.support.base.fragment.ParentBaseFragment
import android.nirvana.core.bus.route.RouteConfig
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.galnetra.android.app.R
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.view.ShadowContainer
import com.galnetra.work.widget.ComposeBar
import com.galnetra.work.widget.ComposeSkillPanelController
import com.alibaba.intl.android.picture.widget.LoadableImageView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.AccioDPLToast
import unnamed.CollectionUtils2
import unnamed.DailyCreditsPanel
import unnamed.DplLogger
import unnamed.PromotionNotice
import unnamed.Skill
import unnamed.SkillPluginLookup
import unnamed.StringUtils4
import unnamed.UtTrackManager

class AccioWorkFragment : ParentBaseFragment(),
    AccioWorkHomeController {

    private var pendingOptionSubmit: OptionSubmit? = null
    private var pendingOptionSubmitPollJob: Job? = null

    private lateinit var dailyCreditsBanner: ShadowContainer
    private lateinit var dailyCreditsTitle: TextView
    private lateinit var dailyCreditsSubtitle: TextView
    private lateinit var dailyCreditsAction: TextView
    private lateinit var dailyCreditsIcon: LoadableImageView

    private lateinit var composeBar: ComposeBar
    private lateinit var skillPanelController: ComposeSkillPanelController
    private var latestSkillQuery: String = ""

    private var selectedAgent: AgentVO? = null
    private var displayedDailyCreditsPanel: DailyCreditsPanel? = null
    private var pendingDailyCreditsPanel: DailyCreditsPanel? = null
    private var displayedPromotionNotice: PromotionNotice? = null
    private var pendingPromotionNotice: PromotionNotice? = null
    private var pendingExhibitionSrcJob: Job? = null

    private var isDailyCreditsBannerDismissing: Boolean = false
    private var isDailyCreditsBannerAppearancePending: Boolean = false

    private fun showPromotionNoticeBanner(notice: PromotionNotice) {
        // Read before the dismiss animation is cancelled, so a banner that was fading out counts
        // as not visible and its appearance animation and exposure tracking run again.
        val wasVisible = dailyCreditsBanner.isVisible && !isDailyCreditsBannerDismissing
        if (isDailyCreditsBannerDismissing) {
            cancelDailyCreditsBannerAnimation()
        }
        dailyCreditsTitle.text = buildDynamicCopyRichText(notice.titleSegments)
        dailyCreditsSubtitle.text = buildDynamicCopyRichText(notice.subtitleSegments)
        dailyCreditsSubtitle.isGone = notice.subtitle.isEmpty()
        // Reset to the local icon first so a notice without iconUrl never keeps the previous
        // notice's image.
        dailyCreditsIcon.setImageResource(R.drawable.work_ic_money_funds)
        notice.iconUrl?.let { dailyCreditsIcon.load(it) }
        dailyCreditsAction.isGone = notice.actionText.isEmpty()
        dailyCreditsAction.text = notice.actionText
        dailyCreditsAction.setOnClickListener {
            // A click after the fragment detaches is ignored.
            val activity = activity ?: return@setOnClickListener
            val campaignId = notice.campaignId
            UtTrackManager.trackClick(
                ":::accio_page.promo_banner_clk",
                mapOf("campaignId" to (campaignId ?: ""))
            )
            RouteConfig.getInstance().getRouter().jumpPage(activity, notice.actionUrl)
        }
        // The banner holds one item at a time; showing a notice drops any queued notice or credits
        // panel and the displayed credits panel.
        pendingPromotionNotice = null
        pendingDailyCreditsPanel = null
        displayedDailyCreditsPanel = null
        displayedPromotionNotice = notice
        dailyCreditsBanner.isVisible = true
        dailyCreditsBanner.bringToFront()
        // While content above the category bar is hidden the banner stays laid out but
        // transparent, and it is disabled so it takes no clicks.
        dailyCreditsBanner.alpha = if (shouldHideContentAboveCategoryBar()) 0f else 1f
        dailyCreditsBanner.isEnabled = dailyCreditsBanner.alpha > 0.01f
        if (!wasVisible) {
            isDailyCreditsBannerAppearancePending = true
        }
        updateDailyCreditsBannerAppearance()
        updateDailyCreditsBannerAutoDismiss()
        if (!wasVisible) {
            val campaignId = notice.campaignId
            UtTrackManager.trackExposure(
                ":::accio_page.promo_banner_exp",
                mapOf("campaignId" to (campaignId ?: ""))
            )
        }
    }

    private fun showSkillPanel(query: String) {
        // Called before the view is set up, this does nothing.
        if (!::skillPanelController.isInitialized) {
            return
        }
        val wasShowing = skillPanelController.isPopupShowing()
        val agentId = selectedAgent?.id.orEmpty()
        // With no selected agent the panel still opens, empty, and no refresh is requested.
        if (StringUtils4.isBlank(agentId)) {
            latestSkillQuery = query
            skillPanelController.showSkills(
                composeBar,
                CollectionUtils2.emptyList(),
                query,
                viewModel.getLinkTypeFlow().value
            )
            if (!wasShowing) {
                trackSkillPanelExposure(agentId, 0)
            }
            return
        }
        latestSkillQuery = query
        val skills = viewModel.getSkillsFor(agentId)
        if (skills.isNotEmpty()) {
            skillPanelController.setSkills(skills)
            skillPanelController.showSkills(
                composeBar,
                skills,
                query,
                viewModel.getLinkTypeFlow().value
            )
        } else {
            skillPanelController.showSkills(
                composeBar,
                CollectionUtils2.emptyList(),
                query,
                viewModel.getLinkTypeFlow().value
            )
        }
        // Exposure is tracked only when this call opened the popup, so checked after showSkills.
        if (!wasShowing && skillPanelController.isPopupShowing()) {
            trackSkillPanelExposure(agentId, skills.size)
        }
        // The cached list is shown first and a refresh is requested on every call.
        viewModel.refreshSkills(agentId)
    }

    private fun skillForOnboardingApply(skillId: String): Skill {
        val agentId = homeAgentPresentation().getSelectedId()
        val skills = agentId?.let { viewModel.getSkillsFor(it) }
            ?: CollectionUtils2.emptyList()
        return SkillPluginLookup.resolveSkill(skillId, skills)
    }

    // Retries every 500 ms, up to 20 times, until the coordinator applies the pending exhibition source.
    fun startPendingExhibitionSrcRetry() {
        // Cancel any earlier loop so only one retries at a time.
        pendingExhibitionSrcJob?.cancel()
        pendingExhibitionSrcJob = viewLifecycleOwner.lifecycleScope.launch {
            repeat(20) {
                // The first attempt runs at once, so the last runs about 9.5 s after start.
                if (!isAdded || view == null) return@launch
                if (exhibitionCoordinator.applyPendingIntent()) return@launch
                delay(500)
            }
        }
    }

    // Polls every 250 ms for up to 40 attempts; a submit still pending afterwards is dropped.
    private fun startPendingOptionSubmitPolling() {
        // Cancel any earlier loop so only one polls at a time.
        pendingOptionSubmitPollJob?.cancel()
        pendingOptionSubmitPollJob = viewLifecycleOwner.lifecycleScope.launch {
            repeat(40) {
                // Waits before each check, so 40 × 250 ms gives about 10 s before the submit is
                // dropped.
                delay(250)
                if (pendingOptionSubmit == null) {
                    return@launch
                }
                resumePendingOptionSubmitIfReady()
            }
            if (pendingOptionSubmit != null) {
                pendingOptionSubmit = null
                DplLogger.logInfo("AccioWork-Fragment", "[AW_EXHIBITION] submit_deferred_discarded reason=poll_timeout")
                // No toast when the fragment has no context.
                context?.let {
                    AccioDPLToast.showText(
                        it,
                        getString(R.string.work_send_failed_retry)
                    )
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun prepare() {}

        fun newInstance() = AccioWorkFragment()
    }

}
