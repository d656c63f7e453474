package com.galnetra.work.home

import android.alibaba.member.base.MemberInterface
import android.alibaba.support.base.fragment.ParentBaseFragment
import android.content.Intent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.core.view.isVisible
import androidx.core.view.plusAssign
import androidx.lifecycle.lifecycleScope
import com.galnetra.android.app.R
import com.galnetra.work.home.widget.WorkAgentCarouselView
import com.galnetra.work.mobilebind.WorkMobileBindDialog
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.session.AccioWorkServices
import com.galnetra.work.space.AccioWorkSpaceActivity
import com.galnetra.work.space.SpaceTelemetry
import com.galnetra.work.widget.ComposeBar
import com.alibaba.android.sourcingbase.SourcingBase
import java.util.UUID
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.launch
import unnamed.AccioWorkOnboardingConfig
import unnamed.AccountSession
import unnamed.ActiveShareRouteLatch
import unnamed.AppSpaceSubscriptionContext
import unnamed.CategoryTextRotator
import unnamed.MembershipInfo
import unnamed.MobileBindHomeGateState
import unnamed.OnboardingCategory
import unnamed.OnboardingSample
import unnamed.SampleSelector
import unnamed.WorkspaceRuntimeTracker

/** Home screen fragment with the agent carousel, query suggestions and compose bar. */
class AccioWorkFragment : ParentBaseFragment(), AccioWorkHomeController {
    internal lateinit var agentCarousel: WorkAgentCarouselView
    private lateinit var agentDesc: TextView
    private lateinit var categoryQueryViewport: View
    private lateinit var categoryQueryContainer: LinearLayout
    private lateinit var recommendedQueryContainer: LinearLayout
    internal lateinit var composeBar: ComposeBar

    private lateinit var headerButtonContainer: View
    internal var currentSubscriptionPayload: MembershipInfo? = null
    internal var subscriptionRequestId = 0L
    internal var mobileBindSheet: WorkMobileBindDialog? = null
    internal var mobileBindVerifyToken: String? = null
    private var pendingMobileBindAccountId: String? = null
    private var mobileBindPresentRounds = 0
    private var mobileBindPresentTicks = 0
    private var homeSpacePresentationAccountId: String? = null
    private var homeSpaceSelectionPending = false

    internal var previewHomeAgent: AgentVO? = null
    private var usesRedesignedAgentLayout = false
    private val carouselContents: MutableMap<String, AgentCarouselContent> = mutableMapOf()

    private lateinit var homeSpaceSelectionLauncher: ActivityResultLauncher<Intent>
    private lateinit var mobileBindPresentPoll: Runnable
    internal lateinit var onboardingConfig: AccioWorkOnboardingConfig
    private var recommendationCategories: List<OnboardingCategory> = emptyList()
    private var displayedRecommendedQueries: List<OnboardingSample> = emptyList()
    private var displayedCategoryQueries: List<OnboardingSample> = emptyList()
    private var pendingBlankTapFocusClear = false
    private var keyboardDecorView: View? = null
    private var keyboardLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var keyboardFocusListener: ViewTreeObserver.OnWindowFocusChangeListener? = null
    private var imeVisibleFromInsets = false
    private var imeVisibleFromVisibleFrame = false
    private var onboardingOwnedPlugin: OnboardingOwnedPlugin? = null
    private lateinit var mobileBindGateState: MobileBindHomeGateState

    internal fun presentLoginSpaceSelectionIfNeeded() {
        if (!isAdded || !isResumed || view == null) {
            return
        }
        // A blank account id is treated as no account.
        val accountId = AccountSession.getInstance().currentAccountId()?.takeIf { it.isNotBlank() } ?: return
        val mobileBindGateBlocking = ActiveShareRouteLatch.isMobileBindGateEnabled(context) &&
            !mobileBindGateState.isCleared(accountId)
        if (mobileBindGateBlocking || homeSpaceSelectionPending) {
            return
        }
        val accountEntryAlreadyHandled = homeSpacePresentationAccountId == accountId &&
            !AccioWorkServices.accountSession.shouldRepresentSpaceSelection(accountId)
        if (accountEntryAlreadyHandled) {
            return
        }
        // Recorded before deciding, so a repeat call for the same account returns early unless the
        // session asks for the selection again.
        homeSpacePresentationAccountId = accountId
        val shouldShowSelection = AccioWorkServices.accountSession.needsSpaceSelection(accountId)
        // Each presentation decision starts a new telemetry session id.
        SpaceTelemetry.setSessionId(UUID.randomUUID().toString())
        if (shouldShowSelection) {
            // Stays set while the space activity is open, which blocks a second launch.
            homeSpaceSelectionPending = true
            homeSpaceSelectionLauncher.launch(AccioWorkSpaceActivity.createIntent(requireContext()))
        } else {
            viewModel.onHomeReappeared()
        }
    }

    private fun presentMobileBindIfNeeded(accountId: String) {
        // Only the account returned by mobileBindAccountId gets the sheet, and never while a sheet
        // is already showing.
        if (mobileBindAccountId() != accountId ||
            mobileBindSheet?.isShowing() == true
        ) {
            return
        }
        // The account is remembered and polled for, so the sheet appears once presenting becomes
        // possible.
        if (!canPresentMobileBind()) {
            pendingMobileBindAccountId = accountId
            schedulePendingMobileBindPresent()
            return
        }
        pendingMobileBindAccountId = null
        mobileBindVerifyToken = null
        val dialog = WorkMobileBindDialog.present(
            this,
            object : WorkMobileBindDialog.Callbacks {
                // The callbacks read mobileBindSheet when invoked, so they act on the current
                // sheet and do nothing once it is cleared.
                override fun onSendCode(countryCode: String, mobile: String) {
                    mobileBindSheet?.let { sheet -> sendMobileBindCode(sheet, countryCode, mobile) }
                }

                override fun onVerifyCode(countryCode: String, mobile: String, code: String) {
                    mobileBindSheet?.let { sheet ->
                        verifyMobileBindCode(sheet, accountId, countryCode, mobile, code)
                    }
                }

                override fun onRequestSignOut() {
                    handleMobileBindSignOutRequest()
                }
            },
            "login_gate",
        )
        mobileBindSheet = dialog
        // present can return null; the account is then retried through the same poll as above.
        if (dialog == null) {
            pendingMobileBindAccountId = accountId
            schedulePendingMobileBindPresent()
        } else {
            // A shown sheet resets the poll counters and cancels any queued poll.
            mobileBindPresentRounds = 0
            mobileBindPresentTicks = 0
            view?.removeCallbacks(mobileBindPresentPoll)
        }
    }

    private fun presentPendingMobileBindIfNeeded() {
        pendingMobileBindAccountId?.let(::presentMobileBindIfNeeded)
    }

    internal fun refreshConversationOptionCatalogIfNeeded() {
        if (isAdded && view != null) {
            exhibitionCoordinator.syncConversationOptions()
        }
    }

    internal fun refreshHeaderButton(forceRefresh: Boolean, source: String) {
        // The id is bumped before any early return, so every call, even one that renders nothing,
        // makes the callbacks of earlier calls drop their results.
        val requestId = ++subscriptionRequestId
        if (!::headerButtonContainer.isInitialized) {
            return
        }
        val sdk = MemberInterface.getInstance()
        if (!sdk.hasLogin()) {
            currentSubscriptionPayload = null
            renderHeaderButton(HomeGuideState.Unavailable)
            return
        }
        val sessionState = AccioWorkRuntime.sessionStateFlow.value
        val subscriptionContext = if (isSubscriptionEnabled()) {
            AppSpaceSubscriptionContext.forAccount(sdk.getLoginId(), sessionState)
        } else {
            null
        }
        // The stored payload is rendered at once so the header is not blank while the network
        // fetch runs.
        currentSubscriptionPayload = subscriptionContext?.loadPayload(requireContext())
        renderHeaderButton(
            resolveHeaderButtonState(
                currentSubscriptionPayload,
                subscriptionContext?.readTeamId() != null,
            ),
        )
        if (subscriptionContext == null) {
            return
        }
        val commandContext = AppSpaceSubscriptionContext.forSession(sessionState)
        // The session may have changed between building the context and this point; no fetch is
        // made for a context that is no longer active.
        if (!commandContext.isActiveFor(AccioWorkRuntime.sessionStateFlow.value, sdk.getLoginId())) {
            return
        }
        val targetView = view ?: return
        val scope = viewLifecycleOwner.lifecycleScope
        val trace = WorkspaceRuntimeTracker.Trace.createTrace("app", "subscription")
        val callback = object : MemberInterface.SubListener {
            override fun onGetSub(
                resultCode: Int,
                resultMsg: String?,
                result: MembershipInfo?,
                isLoginError: Boolean,
            ) {
                // Results render on the view lifecycle scope, so a response that arrives after the
                // view is destroyed never touches the header.
                scope.launch {
                    // Drop responses that belong to an older request or another session.
                    if (requestId != subscriptionRequestId ||
                        !commandContext.isActiveFor(
                            AccioWorkRuntime.sessionStateFlow.value,
                            sdk.getLoginId(),
                        )
                    ) {
                        return@launch
                    }
                    // A non-zero result code falls back to the payload stored for the command
                    // context instead of clearing the header.
                    val renderPayload = if (resultCode == 0) {
                        result
                    } else {
                        commandContext.loadPayload(targetView.context)
                    }
                    currentSubscriptionPayload = renderPayload
                    renderHeaderButton(
                        resolveHeaderButtonState(
                            renderPayload,
                            commandContext.readTeamId() != null,
                        ),
                    )
                    trace.finish(resultCode)
                }
            }
        }
        // Team subscriptions are fetched by team id; without a team id the personal subscription
        // is fetched.
        val teamId = commandContext.readTeamId()
        if (teamId != null) {
            sdk.fetchTeamSubscription(teamId, forceRefresh, callback)
        } else {
            sdk.fetchSubscription(forceRefresh, callback)
        }
    }

    private fun refreshRecommendedQueries(advance: Boolean = true) {
        if (!::recommendedQueryContainer.isInitialized) {
            return
        }
        cancelRecommendedQueryAnimations()
        val shouldAnimate = advance && agentMotionEnabled()
        val previousCount = displayedRecommendedQueries.size
        val runtimeContext = SourcingBase.getInstance().getRuntimeContext()
        val agent = displayedHomeAgent()
        // A missing or blank agent type, or one with no samples in the config, falls back to the
        // "accio" samples.
        val agentKey = agent.agentType?.trim().orEmpty()
            .takeIf { onboardingConfig.samplesByAgentType().containsKey(it) }
            ?: "accio"
        // While the carousel commits a selection and there is no advance, the agent's cached
        // samples are reused so the list does not change mid-commit. Otherwise the rotator picks
        // samples keyed by app region, language and agent key.
        val samples = (
            if (!advance && agentCarousel.isCommittingSelection()) {
                carouselContents[agent.id]?.sampleList
            } else {
                null
            }
            ) ?: CategoryTextRotator.getInstance().nextSamples(
            listOf(
                runtimeContext.isAccioCnApp().toString(),
                runtimeContext.getCurrentLanguage(),
                agentKey,
            ),
            recommendationCategories,
            advance,
            displayedRecommendedQueries,
        )
        displayedRecommendedQueries = samples
        val needsRefresh = shouldShowRecommendedRefresh(
            pool = recommendedQueries,
            needsBindingGuide = firstBindingProvider() != null,
        )
        // Rows are animated in place only when the layout is unchanged: one row per sample plus
        // one refresh row when needed, e.g. 3 samples with refresh means 4 children. Otherwise the
        // rows are rebuilt.
        if (shouldAnimate && previousCount == samples.size &&
            recommendedQueryContainer.childCount == previousCount + if (needsRefresh) 1 else 0
        ) {
            samples.forEachIndexed { index, sample ->
                (
                    recommendedQueryContainer.getChildAt(index) as? RecommendedQueryRow
                    )?.let { row ->
                    animateRecommendedQueryRow(row, sample, index)
                }
            }
            return
        }
        // An empty sample list leaves the existing rows in place.
        if (displayedRecommendedQueries.isNotEmpty()) {
            populateRecommendedQueries(
                recommendedQueryContainer,
                samples,
                needsRefresh,
                shouldAnimate,
            )
        }
    }

    private fun releaseAttributedOpening() {
        // Does nothing when no secondary selection exists; the scope is acknowledged before the
        // selection is cleared.
        val selected = viewModel.secondarySelection ?: return
        attributionDecisionStore.markScopeAcknowledged(
            selected.installId,
            selected.accountId,
            selected.spaceKey,
        )
        viewModel.secondarySelection = null
    }

    private fun releaseOnboardingOwnedPlugin() {
        val owned = onboardingOwnedPlugin ?: return
        // If the agent or link type changed since the plugin was added, ownership is dropped
        // without deselecting anything.
        if (owned.ownerAgentId != displayedHomeAgent().id ||
            owned.ownerLinkType != viewModel.linkTypeFlow.value
        ) {
            onboardingOwnedPlugin = null
            return
        }
        val requiredIds = displayedHomeAgent().requiredPluginIds.orEmpty().toSet()
        // A plugin the agent requires stays selected; only the ownership record is dropped.
        if (owned.ownerId in requiredIds) {
            onboardingOwnedPlugin = null
            return
        }
        // With a selected agent the selection lives in the view model; otherwise it is the
        // displayed id list.
        if (homeAgentPresentation().selectedId != null) {
            viewModel.setPluginSelected(owned.ownerId, false)
        } else {
            setDisplayedPluginIds(displayedPluginIds().filterNot { it == owned.ownerId })
        }
        onboardingOwnedPlugin = null
    }

    private fun rememberPendingLinkSelectionRevisions() {
        var consumed = emptySet<String>()
        // Walk every pending decision once, skipping the ones already handled.
        while (true) {
            val decision = attributionDecisionStore.pickNextDecision(consumed) ?: break
            // Only link-flow decisions not yet recorded are added, so existing entries keep their
            // device id.
            if (decision.isLinkFlow && decision.consumptionId !in viewModel.lastSeen) {
                viewModel.lastSeen = viewModel.lastSeen + (
                    decision.consumptionId to viewModel.lastDeviceId
                    )
            }
            // The growing consumed set is passed back to pickNextDecision; the loop ends when it
            // returns null.
            consumed = consumed + decision.consumptionId
        }
    }

    private fun removeKeyboardVisibilityTracking() {
        val listener = keyboardLayoutListener
        val decor = keyboardDecorView
        // Listeners are removed only from a live observer, but the fields and IME flags are
        // cleared either way, so the next tracking starts from a hidden keyboard.
        if (listener != null && decor != null) {
            if (decor.viewTreeObserver?.isAlive == true) {
                decor.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
        }
        val focusListener = keyboardFocusListener
        if (focusListener != null && decor != null) {
            if (decor.viewTreeObserver?.isAlive == true) {
                decor.viewTreeObserver.removeOnWindowFocusChangeListener(focusListener)
            }
        }
        keyboardLayoutListener = null
        keyboardFocusListener = null
        keyboardDecorView = null
        pendingBlankTapFocusClear = false
        imeVisibleFromInsets = false
        imeVisibleFromVisibleFrame = false
    }

    internal fun renderAgent() {
        if (view == null || !::agentCarousel.isInitialized || deferCarouselRenderIfNeeded()) {
            return
        }
        beginHomeContentTransition()
        val bindingAgentToRender = onboardingAgent()
        val sessionState = AccioWorkRuntime.sessionStateFlow.value
        // The preview agent is cleared before the carousel renders when signed out.
        if (sessionState.isSignedOut()) {
            previewHomeAgent = null
        }
        renderHomeAgentCarousel()
        val agent = displayedHomeAgent()
        composeBar.setReferencedPlugins(
            viewModel.catalogPlugins.filter { it.id in displayedPluginIds() },
        )
        // The onboarding agent wins; the displayed agent is used only when no session can submit;
        // otherwise no auto-free agent is set.
        composeBar.setSourcingAutoFreeAgent(
            when {
                bindingAgentToRender != null -> bindingAgentToRender
                !hasSessionForSubmit() -> agent
                else -> null
            },
        )
        composeBar.setAgentHint(agent.name)
        updateConnectorBindingContext(bindingAgentToRender)
        val selectedLinkType = viewModel.linkTypeFlow.value
        renderLinkType(selectedLinkType)

        agentDesc.text = agent.description
            ?.takeIf { it.isNotBlank() }
            ?: getString(R.string.work_accio_assistant_desc)
        renderOnboardingForCurrentAgent()
        // Checked after the text is set; the redesigned layout hides the description even when it
        // has text.
        agentDesc.isVisible = !usesRedesignedAgentLayout &&
            agentDesc.text?.toString()?.isNotBlank() == true
    }

    private fun renderCategoryQueries(
        category: OnboardingCategory,
        categoryIndex: Int,
    ) {
        displayedCategoryQueries = SampleSelector.selectSamples(category)
        // Scrolled back to the start before the rows are replaced, so a new category does not open
        // at an old offset.
        categoryQueryViewport.scrollTo(0, 0)
        categoryQueryContainer.removeAllViews()
        displayedCategoryQueries.forEachIndexed { index, sample ->
            categoryQueryContainer += createOnboardingQueryRow(sample) {
                applyOnboardingSample(sample, category, categoryIndex, index)
            }
        }
    }

    companion object Factory {
        fun newInstance() = AccioWorkFragment()

        @JvmStatic
        fun prepare() {
            return
        }
    }
}
