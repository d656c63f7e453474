package com.galnetra.work.home

import android.alibaba.member.base.MemberInterface
import android.alibaba.support.base.fragment.ParentBaseFragment
import android.nirvana.core.async.TaskFactory
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.galnetra.android.app.R
import com.galnetra.work.home.widget.WorkAgentCarouselView
import com.galnetra.work.mobilebind.WorkMobileBindDialog
import com.galnetra.work.sdk.agentinstall.AccioWorkConversationOption
import com.galnetra.work.sdk.view.ShadowContainer
import com.galnetra.work.session.PendingReferenceStore
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.Job
import unnamed.AccioWorkOnboardingConfig
import unnamed.AgentConfig
import unnamed.ClearableCaches
import unnamed.ConversationOptionsCache
import unnamed.DailyCreditsPanel
import unnamed.DynamicCopyRepository
import unnamed.HomeAgentEntry
import unnamed.LinkTracker
import unnamed.MembershipInfo
import unnamed.MobileBindHomeGateState
import unnamed.MobileBindPolicy
import unnamed.OnboardingCategory
import unnamed.OnboardingOption
import unnamed.OnboardingSample
import unnamed.PromotionNotice

class AccioWorkFragment : ParentBaseFragment(), AccioWorkHomeController {

    companion object {

        fun newInstance(): AccioWorkFragment = AccioWorkFragment()

        @JvmStatic
        fun prepare() = Unit

        private var isDailyCreditsBannerDismissedInSession: Boolean = false
    }

    private val dynamicCopyRepository = DynamicCopyRepository()
    private var displayedDailyCreditsPanel: DailyCreditsPanel? = null
    private var displayedPromotionNotice: PromotionNotice? = null
    private var pendingDailyCreditsPanel: DailyCreditsPanel? = null
    private var pendingPromotionNotice: PromotionNotice? = null
    private var dailyCreditsRequestAccountId: String? = null
    private var dailyCreditsRequestGeneration: Long = 0L
    private var dailyCreditsVisibilityAccountId: String? = null

    internal var mobileBindSheet: WorkMobileBindDialog? = null
    private var pendingMobileBindAccountId: String? = null
    private var mobileBindCheckJob: Job? = null
    private var mobileBindActionJob: Job? = null
    internal var mobileBindVerifyToken: String? = null
    private var mobileBindGateState = MobileBindHomeGateState()
    private var hasPendingMobileBindRecheck: Boolean = false
    private var mobileBindPresentRounds: Int = 0
    private var mobileBindPresentTicks: Int = 0
    private var pendingExhibitionSrcJob: Job? = null
    private var pendingOptionSubmitPollJob: Job? = null
    internal lateinit var agentCarousel: WorkAgentCarouselView
    private lateinit var agentDesc: TextView
    private lateinit var dailyCreditsBanner: ShadowContainer
    internal var homeAgentEntry: HomeAgentEntry? = null
    internal var selectedConversationOption: AccioWorkConversationOption? = null
    private var conversationOptionShadow: View? = null
    private var pendingOptionSubmit: OptionSubmit? = null
    private lateinit var mobileBindPresentPoll: Runnable
    private val carouselContents: MutableMap<String, CarouselContent> = linkedMapOf()
    private lateinit var onboardingQueryContainer: LinearLayout
    private var onboardingCategories: List<OnboardingCategory> = emptyList()
    private var onboardingOptions: List<OnboardingOption> = emptyList()
    private var onboardingGeneration: Long = 0L
    private var onboardingExposureKey: String? = null
    private var onboardingStateExposureKey: String? = null
    private var onboardingAgentIdentity: String? = null
    private var recommendationCategories: List<OnboardingCategory> = emptyList()
    private var recommendedExposureKey: String? = null
    private var displayedRecommendedQueries: List<OnboardingSample> = emptyList()

    private lateinit var recommendedQueryContainer: LinearLayout

    private var pendingOnboardingReference: OnboardingReference? = null
    private var previewQueryPluginIds: Set<String> = emptySet()

    private var lastRecommendationAgentKey: String? = null
    private var usesRedesignedAgentLayout: Boolean = false

    internal var onboardingConfig: AccioWorkOnboardingConfig = AccioWorkOnboardingConfig()

    internal fun renderOnboardingForCurrentAgent() {
        // Deferral returns before any state is touched, so a deferred render leaves the identity,
        // exposure keys and cached lists exactly as they were.
        if (deferCarouselRenderIfNeeded()) return

        beginHomeContentTransition()
        val preview = displayedHomeAgent()
        val rootView = view ?: return
        applyHomeTitleLayout(rootView, preview)
        val config = AgentHomeSelector.resolveAgentConfig(preview, onboardingConfig)
        val agentKey = AgentHomeSelector.getAgentIdOrDefault(preview)
        // Compared before lastRecommendationAgentKey is overwritten, so this is true only on the
        // first render after the agent key changes.
        val firstRecommendation = lastRecommendationAgentKey != agentKey
        lastRecommendationAgentKey = agentKey
        // Any change in login state, link type, home key or previewed agent counts as a new
        // identity; a null preview is keyed as "accio".
        val identity = "${isLoggedIn()}:${viewModel.linkTypeFlow.value}:${viewModel.homeKey}:${preview?.id ?: "accio"}"
        val identityChanged = onboardingAgentIdentity != identity
        // A new identity drops every exposure key and pending reference and bumps
        // onboardingGeneration, so the next exposure is reported again for the new context.
        if (identityChanged) {
            previewQueryPluginIds = emptySet()
            onboardingAgentIdentity = identity
            onboardingGeneration += 1L
            pendingOnboardingReference = null
            onboardingExposureKey = null
            recommendedExposureKey = null
            onboardingStateExposureKey = null
            PendingReferenceStore.clearPending()
            clearOnboardingCategory()
        }
        val nextRedesignedLayout = AgentHomeSelector.hasConfigItems(config)
        // Compare with the previous layout before applyAgentLayout runs; after that call the old
        // value cannot be used to detect a switch.
        val layoutChanged = usesRedesignedAgentLayout != nextRedesignedLayout
        applyAgentLayout(nextRedesignedLayout)
        if (!nextRedesignedLayout && ::agentDesc.isInitialized) {
            agentDesc.visibility = if (agentDesc.text.isNullOrBlank().not()) View.VISIBLE else View.GONE
        }

        val nextCategories = config.categories
        val nextOptions = config.optionsFor(selectedConversationOption?.id)
        val categoriesChanged = nextCategories != onboardingCategories || nextOptions != onboardingOptions
        if (categoriesChanged) {
            // On an identity change the category was already cleared above, so clear it here only
            // when the categories themselves changed.
            if (!identityChanged && nextCategories != onboardingCategories) {
                clearOnboardingCategory()
            }
            onboardingCategories = nextCategories
            onboardingOptions = nextOptions
            // Tabs are rebuilt only when there is something to show; options go first, then
            // categories, and only the final category is flagged as last.
            if (onboardingCategories.isNotEmpty() || onboardingOptions.isNotEmpty() || homeAgentEntry != null) {
                onboardingQueryContainer.removeAllViews()
                onboardingOptions.forEach { option -> onboardingQueryContainer.addView(createOnboardingOptionTab(option)) }
                onboardingCategories.forEachIndexed { index, category ->
                    onboardingQueryContainer.addView(
                        createOnboardingTab(category, index, index == onboardingCategories.lastIndex),
                    )
                }
            }
        }
        renderHomeAgentEntry()

        val nextRecommendationCategories = config.recommendationCategories
        // One extra child is expected when the refresh row is shown, so 3 samples plus refresh
        // should give 4 rows.
        val refreshSlot = if (shouldShowRecommendedRefresh(config.samplePool, firstBindingProvider() != null)) 1 else 0
        // The rendered rows no longer match the displayed samples plus the optional refresh row.
        val inventoryChanged = displayedRecommendedQueries.isNotEmpty() &&
            recommendedQueryContainer.childCount != displayedRecommendedQueries.size + refreshSlot
        // Any of these makes the shown samples stale, so the list is rebuilt without waiting for a
        // new category list.
        val needsRecommendedRefresh =
            firstRecommendation || layoutChanged || inventoryChanged ||
                nextRecommendationCategories != recommendationCategories
        if (needsRecommendedRefresh) {
            recommendationCategories = nextRecommendationCategories
            refreshRecommendedQueries(false)
        } else if (agentCarousel.isCommittingSelection() && carouselContents.containsKey(preview?.id)) {
            recommendationCategories = nextRecommendationCategories
            refreshRecommendedQueries(false)
        } else if (
            nextRecommendationCategories.any { it.samples.isNotEmpty() } &&
            recommendedQueryContainer.childCount == 0
        ) {
            recommendationCategories = nextRecommendationCategories
            refreshRecommendedQueries(false)
        }
        // Must run after the recommended queries and agentDesc visibility are updated, because the
        // guide's position is read from both.
        renderStoreBindingGuide(config)
        updateOnboardingVisibility()
    }

    private fun renderStoreBindingGuide(config: AgentConfig) {
        val rootView = view ?: return
        val button = rootView.findViewById<View>(R.id.accio_work_bind_store) ?: return
        val provider = firstBindingProvider()
        val queries = usesRedesignedAgentLayout && displayedRecommendedQueries.isNotEmpty()
        val description = agentDesc.visibility == View.VISIBLE
        positionStoreBindingGuide(button, queries, description)
        button.visibility = if (provider != null) View.VISIBLE else View.GONE
        // An empty help prompt from the config falls back to the default help title.
        view?.findViewById<TextView>(R.id.accio_work_help_prompt)?.text = config
            .helpPrompt(provider != null)
            .ifEmpty { getString(R.string.work_onboarding_help_title) }
    }

    private fun requestDailyCreditsBannerIfNeeded() {
        // The dismissal is kept in the companion object, so it lasts for the whole process and
        // survives fragment recreation.
        if (isDailyCreditsBannerDismissedInSession) return

        val accountId = mobileBindAccountId()
        if (accountId.isBlank()) {
            pendingDailyCreditsPanel = null
            pendingPromotionNotice = null
            hideDailyCreditsBanner()
            return
        }
        // Wait while the home is hidden, or while the bind prompt is suppressed for an account
        // that has not passed the bind gate.
        if (!isDailyCreditsHomeVisible() || (
                MobileBindPolicy.isPromptSuppressed(context) &&
                    !mobileBindGateState.isPassedAccountId(accountId)
                )
        ) {
            return
        }

        // A banner already on screen is never replaced; otherwise a cached promotion notice wins
        // over a cached credits panel, and both win over a new request.
        if (dailyCreditsBanner.visibility == View.VISIBLE &&
            (displayedDailyCreditsPanel != null || displayedPromotionNotice != null)
        ) return

        (displayedPromotionNotice ?: pendingPromotionNotice)?.let {
            showPromotionNoticeBanner(it)
            return
        }
        (displayedDailyCreditsPanel ?: pendingDailyCreditsPanel)?.let {
            showDailyCreditsBanner(it)
            return
        }
        // At most one request runs per account: the account is marked before the request starts
        // and stays marked after it finishes.
        if (dailyCreditsVisibilityAccountId == accountId ||
            dailyCreditsRequestAccountId != null
        ) return

        // The generation number lets canApplyDailyCreditsResult drop results from a request that a
        // newer one has replaced.
        val generation = dailyCreditsRequestGeneration + 1L
        dailyCreditsRequestGeneration = generation
        dailyCreditsVisibilityAccountId = accountId
        dailyCreditsRequestAccountId = accountId
        TaskFactory.forWork { dynamicCopyRepository.loadCopies() }
            .onSuccess { result ->
                if (dailyCreditsRequestAccountId == accountId) dailyCreditsRequestAccountId = null
                if (!canApplyDailyCreditsResult(generation, accountId)) return@onSuccess
                applyPromotionTopRight(result.promotion)
                val promotionNotice = result.promotionNotice
                val panel = result.dailyCreditsPanel
                // Store the result as pending and re-enter, so the dismissal, visibility and
                // bind-gate checks apply again before anything is shown.
                if (promotionNotice != null) {
                    pendingDailyCreditsPanel = null
                    pendingPromotionNotice = promotionNotice
                    requestDailyCreditsBannerIfNeeded()
                } else if (panel != null) {
                    pendingPromotionNotice = null
                    pendingDailyCreditsPanel = panel
                    requestDailyCreditsBannerIfNeeded()
                } else {
                    pendingDailyCreditsPanel = null
                    pendingPromotionNotice = null
                    hideDailyCreditsBanner()
                }
            }
            .onError {
                if (dailyCreditsRequestAccountId == accountId) dailyCreditsRequestAccountId = null
                if (canApplyDailyCreditsResult(generation, accountId)) {
                    pendingDailyCreditsPanel = null
                    pendingPromotionNotice = null
                    hideDailyCreditsBanner()
                }
                it?.message
            }.start()
    }

    /**
     * Returns false after opening sign-in, and the caller should then stop its action.
     */
    private fun requireLoginForHomeAction(scene: String): Boolean {
        if (isLoggedIn()) return true
        openWorkHomeSignIn(scene)
        return false
    }

    private fun resetExhibitionState() {
        // Jobs are cancelled before the selection is cleared, so a late job cannot bring back an
        // option that was just reset.
        pendingExhibitionSrcJob?.cancel()
        pendingExhibitionSrcJob = null
        pendingOptionSubmitPollJob?.cancel()
        pendingOptionSubmitPollJob = null
        selectedConversationOption = null
        pendingOptionSubmit = null
        exhibitionCoordinator.reset()
        ConversationOptionsCache.clear()
        ClearableCaches.reset()
        LinkTracker.setCurrent(null)
        conversationOptionShadow?.visibility = View.INVISIBLE
    }

    private fun resetMobileBindGate() {
        mobileBindCheckJob?.cancel()
        mobileBindCheckJob = null
        mobileBindActionJob?.cancel()
        mobileBindActionJob = null
        // A new gate state forgets which accounts have already passed the bind check.
        mobileBindGateState = MobileBindHomeGateState()
        mobileBindVerifyToken = null
        pendingMobileBindAccountId = null
        mobileBindPresentRounds = 0
        mobileBindPresentTicks = 0
        hasPendingMobileBindRecheck = false
        // Removing the poll callback stops a queued tick from showing the sheet again after the
        // reset.
        view?.removeCallbacks(mobileBindPresentPoll)
        mobileBindSheet?.dismissDialog()
        mobileBindSheet = null
    }

    internal fun resolveHeaderButtonState(
        subscriptionInfo: MembershipInfo?,
        isTeamSpace: Boolean,
    ): HomeGuideState {
        val isLoggedIn = MemberInterface.getInstance().isLoggedIn()
        val hasWorkPro = isSubscriptionEnabled()
        val snapshot = subscriptionInfo?.toWorkHomeSubscriptionSnapshot(isTeamSpace)
        return GuideStateResolver.resolveGuide(
            isLoggedIn = isLoggedIn,
            hasWorkPro = hasWorkPro,
            subscription = snapshot,
            freeTrialBadgeText = getString(R.string.work_home_upgrade),
        )
    }
}
