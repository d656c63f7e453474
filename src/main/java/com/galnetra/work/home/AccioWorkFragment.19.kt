package com.galnetra.work.home

import android.alibaba.support.base.fragment.ParentBaseFragment
import android.os.SystemClock
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.galnetra.work.mobilebind.AccioWorkMobileBindRepository
import com.galnetra.work.mobilebind.WorkMobileBindDialog
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.widget.ComposeBar
import java.util.Objects
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.AccountSession
import unnamed.AgentConfigChecker
import unnamed.CarouselDesktopGuide
import unnamed.ComposePluginItem
import unnamed.DplLogger
import unnamed.OnboardingSample
import unnamed.Skill
import unnamed.SkillPluginLookup

class AccioWorkFragment : ParentBaseFragment(), AccioWorkHomeController {
    private var onboardingOwnedPlugin: OnboardingOwnedPlugin? = null
    internal var previewHomeAgent: AgentVO? = null
    private var previewHomeAgentScope: String? = null
    private var previewHomeAgentIsLocalDefault: Boolean = false
    private val dailyCreditsReadinessRetry = DailyCreditsReadinessRetry(this)
    private var dailyCreditsWindowFocusRoot: View? = null
    private var dailyCreditsReadinessRetryCount = 0
    private var mobileBindPresentRounds = 0
    private var mobileBindPresentTicks = 0
    private var pendingMobileBindAccountId: String? = null
    private var mobileBindRepository: AccioWorkMobileBindRepository? = null
    private var mobileBindActionJob: Job? = null
    private var onboardingAccountReadyJob: Job? = null
    private var carouselDesktopGuide: CarouselDesktopGuide? = null

    companion object {
        @JvmStatic
        fun newInstance(): AccioWorkFragment = AccioWorkFragment()
    }

    private fun setDisplayedPluginIds(ids: List<String>) {
        // With a selected agent the ids are stored as that agent's draft. Otherwise they are kept
        // only in previewQueryPluginIds.
        homeAgentPresentation().selectedId?.let { id -> viewModel.setHomePluginDraftIds(id, ids) } ?: run {
            previewQueryPluginIds = ids.toSet()
        }
    }

    private fun scheduleOnboardingReloadWhenAccountReady() {
        val host = viewLifecycleOwnerLiveData.value ?: return
        onboardingAccountReadyJob?.cancel()
        onboardingAccountReadyJob = host.lifecycleScope.launch {
            // Polls at most 40 times, 250 ms apart, so it gives up after about 10 s if no account
            // id appears. Cancelling the previous job first keeps only one poll running, and the
            // view's lifecycle scope stops it when the view goes away.
            repeat(40) {
                if (!isAdded) return@launch
                val accountId = AccountSession.instance.accountId
                if (!accountId.isNullOrBlank()) {
                    viewModel.reloadOnboarding()
                    renderOnboardingForCurrentAgent()
                    return@launch
                }
                delay(250L)
            }
        }
    }

    internal fun resolvePendingOnboardingPlugin(plugins: List<ComposePluginItem>, allowFailure: Boolean) {
        val pending = pendingOnboardingReference ?: return
        // A result is applied only if the onboarding generation, displayed agent and link type
        // still match what the pending reference recorded. Otherwise a newer onboarding or an
        // agent switch has replaced it.
        if (pending.generation != onboardingGeneration ||
            pending.agentIdValue != displayedHomeAgent().id || pending.linkType != viewModel.linkTypeFlow.value
        ) {
            return
        }
        val pluginCode = pending.pluginCode ?: return
        val plugin = SkillPluginLookup.findPlugin(pluginCode, plugins)
        if (plugin == null) {
            if (!allowFailure) return
            displayedHomeAgent().id
            Objects.toString(viewModel.linkTypeFlow.value)
            plugins.size
            val failureCode = pending.resolutionErrorCode ?: "plugin_not_found"
            // Clearing the plugin code lets the skill step go on without the plugin.
            pendingOnboardingReference = pending.copy(pluginCode = null, resolutionErrorCode = failureCode)
            // The refresh callback may fail the step, but the cached lookup just below may not. A
            // cache hit finishes at once without waiting for the refresh.
            homeAgentPresentation().selectedId?.let { agentId ->
                viewModel.refreshSkills(agentId) { latest ->
                    resolvePendingOnboardingSkill(latest, true)
                }
            }
            val cachedSkills = homeAgentPresentation().selectedId?.let { agentId -> viewModel.getSkillsFor(agentId) }
            resolvePendingOnboardingSkill(cachedSkills ?: emptyList(), false)
            return
        }
        // Adding to a set keeps the ids unique. For example, {a, b} plus b stays {a, b}, and
        // alreadyShown is true.
        val preservedPluginIds = displayedPluginIds().toSet()
        val alreadyShown = plugin.idCopy in preservedPluginIds
        val updatedPluginIds = preservedPluginIds + plugin.idCopy
        setDisplayedPluginIds(updatedPluginIds.toList())
        val completedAgentOwnedPluginIds = displayedHomeAgent().requiredPluginIds.orEmpty().toHashSet()
        // Ownership is recorded only when onboarding itself added the plugin. It stays null if the
        // plugin was already shown or is required by the agent.
        onboardingOwnedPlugin = if (alreadyShown || plugin.idCopy in completedAgentOwnedPluginIds) {
            null
        } else {
            OnboardingOwnedPlugin(
                pluginId = plugin.idCopy,
                agentId = pending.agentIdValue,
                linkType = pending.linkType,
            )
        }
        // Clearing pluginCode here is what unblocks resolvePendingOnboardingSkill.
        pendingOnboardingReference = pending.copy(pluginCode = null, resolvedPlugin = plugin)
        composeBar.applyOnboardingContent(pending.queryText, pending.skillId?.let { skillForOnboardingApply(it) }, plugin)
        composeBar.setReferencedPlugins(plugins.filter { it.idCopy in updatedPluginIds })
        // An empty list with allowFailure false can only finish from the cache or the no-skill
        // path; it never records a failure.
        resolvePendingOnboardingSkill(emptyList(), false)
        homeAgentPresentation().selectedId?.let { agentId ->
            viewModel.refreshSkills(agentId) { resolvePendingOnboardingSkill(it, true) }
            resolvePendingOnboardingSkill(viewModel.getSkillsFor(agentId), false)
        }
    }

    internal fun resolvePendingOnboardingSkill(skills: List<Skill>, allowFailure: Boolean) {
        val pending = pendingOnboardingReference ?: return
        if (pending.generation != onboardingGeneration ||
            pending.agentIdValue != displayedHomeAgent().id || pending.linkType != viewModel.linkTypeFlow.value || pending.pluginCode != null
        ) {
            return
        }
        // Without a skill id, the step counts as resolved only when no skill was requested.
        val skillId = pending.skillId ?: run {
            composeBar.applyOnboardingContent(pending.queryText, null, pending.resolvedPlugin)
            finishPendingOnboarding(pending, skillResolved = !pending.skillRequested)
            return
        }
        // The match is looked up in the cached skills of the selected agent, not in the skills
        // argument.
        val cached = homeAgentPresentation().selectedId?.let { agentId -> viewModel.getSkillsFor(agentId) }.orEmpty()
        val skill = SkillPluginLookup.findSkill(skillId, cached)
        if (skill != null) {
            composeBar.applyOnboardingContent(pending.queryText, skill, pending.resolvedPlugin)
            finishPendingOnboarding(pending, skillResolved = true)
            return
        }
        // Without allowFailure a miss leaves the reference pending for a later call.
        if (!allowFailure) return
        displayedHomeAgent().id
        Objects.toString(viewModel.linkTypeFlow.value)
        skills.size
        // An error code already recorded by the plugin step takes precedence over skill_not_found.
        val skillCode = pending.resolutionErrorCode ?: "skill_not_found"
        composeBar.applyOnboardingContent(
            pending.queryText,
            skillForOnboardingApply(skillId),
            pending.resolvedPlugin
        )
        finishPendingOnboarding(pending.copy(resolutionErrorCode = skillCode), skillResolved = false)
    }

    private fun schedulePendingMobileBindPresent() {
        if (pendingMobileBindAccountId == null) return
        // At most 3 rounds are scheduled. Each round polls every 250 ms for up to 120 ticks, about
        // 30 s.
        if (mobileBindPresentRounds >= 3) return
        mobileBindPresentRounds += 1
        mobileBindPresentTicks = 0
        val rootView = view ?: return
        // Removing the callback first prevents two polls running at once.
        rootView.removeCallbacks(mobileBindPresentPoll)
        rootView.postDelayed(mobileBindPresentPoll, 250L)
    }

    private fun scheduleDailyCreditsBannerRequest() {
        val root = dailyCreditsWindowFocusRoot ?: return
        root.removeCallbacks(dailyCreditsReadinessRetry)
        dailyCreditsReadinessRetryCount = 0
        root.post(dailyCreditsReadinessRetry)
    }

    private fun retryDailyCreditsWhenReady() {
        // Retries at most 60 times, 250 ms apart, about 15 s. A new request resets the count.
        if (dailyCreditsReadinessRetryCount >= 60) return
        dailyCreditsReadinessRetryCount += 1
        dailyCreditsWindowFocusRoot?.postDelayed(dailyCreditsReadinessRetry, 250L)
    }

    /**
     * Samples missing from the pool give -1. With positions 2 and 0 and one unknown sample, the
     * result is "2|0|-1".
     */
    private fun samplePositionList(displayed: List<OnboardingSample>, pool: List<OnboardingSample>): String =
        displayed.joinToString("|") { sample -> pool.indexOf(sample).toString() }

    internal fun selectCarouselAgent(candidate: AgentVO, source: String, preview: Boolean): Boolean {
        val linkType = viewModel.linkTypeFlow.value
        val canUseAccountAgents = isLoggedIn() && !AccioWorkRuntime.appSpaceState.value.isGuest
        val accountAgent = if (canUseAccountAgents) viewModel.findAgent(candidate.id) else null
        if (accountAgent == null) {
            val listedAgent = if (canUseAccountAgents) {
                viewModel.visibleAgents.firstOrNull { it.id == candidate.id }
            } else {
                null
            }
            // Outside preview, only an agent in the visible list can be selected. A preview may
            // show any candidate, and it is marked as local default when it is not listed.
            if (!preview && listedAgent == null) return false
            // On a VPS link, an agent that requires a desktop is shown but not made the selected
            // agent.
            if (listedAgent != null && (linkType != RcLinkType.VPS || !AgentConfigChecker.requiresDesktop(listedAgent))) {
                viewModel.selectAgent(listedAgent.id)
            }
            if (displayedHomeAgent().id != candidate.id) {
                viewModel.showHomeAgent(candidate)
            }
            previewHomeAgent = candidate
            previewHomeAgentIsLocalDefault = listedAgent == null
            previewHomeAgentScope = homePreviewScope()
            renderAgent()
            return true
        }
        if (linkType == RcLinkType.VPS && AgentConfigChecker.requiresDesktop(accountAgent)) {
            // Only one guide is shown at a time; its dismiss callback clears the field. False
            // tells the caller that nothing was selected.
            if (carouselDesktopGuide == null) {
                val guide = CarouselDesktopGuide(
                    this,
                    accountAgent,
                    { carouselDesktopGuide = null },
                    {
                        // The callback can run after the fragment is detached or its view is gone.
                        if (isAdded && view != null) {
                            showEnvironmentSheet()
                        }
                    }
                )
                guide.show()
                carouselDesktopGuide = guide
            }
            return false
        }
        applySelectedHomeAgent(accountAgent, linkType, source)
        return true
    }

    private fun sendMobileBindCode(sheet: WorkMobileBindDialog, countryCode: String, mobile: String) {
        // Taps are ignored while a send is still running.
        if (mobileBindActionJob?.isActive == true) return
        val repository = mobileBindRepository ?: return
        // The time is captured before the request, so the code step and resend countdown count
        // from the tap.
        val startedAt = SystemClock.elapsedRealtime()
        mobileBindActionJob = viewLifecycleOwner.lifecycleScope.launch {
            when (
                val result = repository.sendCode(
                    countryCode = countryCode,
                    mobile = mobile
                )
            ) {
                AccioWorkMobileBindRepository.SendCodeResult.Success -> {
                    // The coroutine resumes after a suspension, so the sheet is touched only while
                    // the fragment is still added.
                    if (!isAdded) return@launch
                    sheet.pendingAction = WorkMobileBindDialog.PendingAction.NONE
                    sheet.setLoading(false)
                    sheet.showError(null)
                    sheet.showCodeStep(mobile, startedAt)
                    sheet.startResendCountdown(startedAt)
                }

                is AccioWorkMobileBindRepository.SendCodeResult.Failure -> {
                    if (!isAdded) return@launch
                    sheet.pendingAction = WorkMobileBindDialog.PendingAction.NONE
                    sheet.setLoading(false)
                    sheet.showError(result.message)
                    if (result.requiresChallengeRefresh) {
                        sheet.requestChallengeRefresh()
                    }
                }
            }
        }
    }

    private val mobileBindPresentPoll = object : Runnable {
        override fun run() {
            if (mobileBindPresentRounds <= 0 || pendingMobileBindAccountId == null) return
            if (isResumed &&
                tryPresentPendingMobileBindDialog()
            ) {
                return
            }
            mobileBindPresentTicks += 1
            // Setting rounds to 0 stops this poll and lets a later schedule start a fresh set of 3
            // rounds.
            if (mobileBindPresentTicks >= 120) {
                mobileBindPresentRounds = 0
                mobileBindPresentTicks = 0
                return
            }
            view?.postDelayed(this, 250L)
        }
    }

    internal fun setHomePromotionVisitActive(value: Boolean) {
        viewModel.setRefreshPending(value)
    }

    internal fun setHomePromotionShownThisVisit(value: Boolean) {
        viewModel.setRestoreDone(value)
    }

    private fun setPendingAttributedHomeSelection(value: AgentHomeSelector.AttributedHomeSelection?) {
        viewModel.setPendingSelection(value)
    }

    private fun resumePendingSubmitIfReady() {
        val pending = pendingSubmit ?: return
        if (!isResumed || !isAdded || view == null) return
        if (!hasSessionForSubmit() || !isHomePreparedForResume()) return
        viewModel.onHomeVisible()
        // If the text changed since the submit was deferred, the stale question is dropped instead
        // of sent.
        if (composeBar.buildFinalQuery() != pending.question) {
            pendingSubmit = null
            pendingResumeRetryCount = 0
            return
        }
        pendingSubmit = null
        pendingResumeRetryCount = 0
        Objects.toString(viewModel.linkTypeFlow.value)
        submit(pending.question, pending)
    }

    private fun resumePendingOptionSubmitIfReady() {
        val pending = pendingOptionSubmit ?: return
        val reason = when {
            // Pending option submits expire after 300 000 ms, which is 5 minutes. These discard
            // checks run before the readiness checks, so a stale entry is dropped even while
            // paused.
            SystemClock.elapsedRealtime() - pending.createdAtMs > 300_000L -> "expired"
            pending.linkType != viewModel.linkTypeFlow.value -> "link_type_changed"
            pending.agentId != (selectedAgent?.id ?: "") -> "agent_changed"
            composeBar.buildFinalQuery() != pending.question -> "text_changed"
            else -> null
        }
        if (reason != null) {
            pendingOptionSubmit = null
            // exhibition 自动 submit 丢弃原因
            DplLogger.logInfo(
                "AccioWork-Fragment",
                "[AW_EXHIBITION] submit_deferred_discarded reason=$reason"
            )
            return
        }
        if (!isResumed || view == null) return
        // The entry stays pending while cached options remain.
        if (exhibitionCoordinator.hasCachedOptions) return
        pendingOptionSubmit = null
        // exhibition 卡片已授权，自动 submit option query
        DplLogger.logInfo("AccioWork-Fragment", "[AW_EXHIBITION] submit_resumed reason=options_authorized")
        submit(pending.question)
    }

    private fun shouldHideContentAboveCategoryBar(): Boolean {
        // Visible voice input takes priority over the category list and the keyboard.
        if (isHomeVoiceInputVisible) return false
        if (isShowingCategoryQueryList()) return true
        return isHomeKeyboardVisible()
    }

    private var previewQueryPluginIds: Set<String> = emptySet()
    private var pendingSubmit: PendingSubmit? = null
    private var pendingResumeRetryCount = 0
    private var onboardingGeneration = 0L
    private var pendingOnboardingReference: OnboardingReference? = null
    internal var selectedAgent: AgentVO? = null
    private var pendingOptionSubmit: PendingOptionSubmit? = null
    internal lateinit var composeBar: ComposeBar
    internal var isHomeVoiceInputVisible = false

}
