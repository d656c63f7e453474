package com.galnetra.work.home

import android.alibaba.support.base.fragment.ParentBaseFragment
import android.graphics.Color
import android.graphics.Rect
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.galnetra.android.app.R
import com.galnetra.work.mobilebind.AccioWorkMobileBindRepository
import com.galnetra.work.mobilebind.WorkMobileBindDialog
import com.galnetra.work.sdk.agentinstall.AccioWorkConversationOption
import com.galnetra.work.sdk.agentinstall.AccioWorkConversationOptionsCatalog
import com.galnetra.work.sdk.view.ShadowContainer
import com.galnetra.work.widget.ComposeBar
import com.alibaba.intl.android.picture.widget.LoadableImageView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppSpaceManager
import unnamed.CategoryQuery
import unnamed.EnvironmentGuideExposure
import unnamed.MobileBindHomeGateState
import unnamed.OnboardingOption
import unnamed.TitleResolver

/** Accio Work 首页。 */
class AccioWorkFragment :
    ParentBaseFragment(),
    AccioWorkHomeController {
    private lateinit var assistantHero: OverflowNestedScrollView
    private lateinit var categoryQueryContainer: LinearLayout
    private lateinit var categoryQueryViewport: View
    internal lateinit var composeBar: ComposeBar
    private lateinit var dailyCreditsBanner: ShadowContainer
    internal var environmentGuide: WorkEnvironmentGuideView? = null
    private var inputFromCategoryQuery = false
    private var isCategoryQueryListDismissed = false
    private var selectedOnboardingCategoryIndex: Int? = null
    private var displayedCategoryQueries: List<CategoryQuery> = emptyList()
    internal var environmentGuideExposure = EnvironmentGuideExposure()

    private var mobileBindRepository: AccioWorkMobileBindRepository? = null
    private var mobileBindCheckJob: Job? = null
    private var mobileBindGateState = MobileBindHomeGateState()
    private var pendingMobileBindAccountId: String? = null
    internal var mobileBindVerifyToken: String? = null

    private var hasPendingMobileBindRecheck = false

    private var mobileBindPresentRounds = 0
    private var mobileBindPresentTicks = 0
    /**
     * Does nothing when no account is pending.
     */
    private val mobileBindPresentPoll = Runnable {
        pendingMobileBindAccountId?.let { accountId ->
            presentMobileBindIfNeeded(accountId)
        }
    }
    internal var mobileBindSheet: WorkMobileBindDialog? = null

    private fun checkMobileBindThenContinue() {
        val accountId = mobileBindAccountId()
        // Skips blank accounts and accounts the gate state does not report as isUnrelatedAccount.
        if (accountId.isBlank() || !mobileBindGateState.isUnrelatedAccount(accountId)) {
            return
        }
        val activeJob = mobileBindCheckJob
        // While a check is in flight, a second request is only flagged. The running job replays it
        // in its finally block.
        if (activeJob?.isActive == true) {
            hasPendingMobileBindRecheck = true
            return
        }
        val repository = mobileBindRepository ?: return
        mobileBindGateState = mobileBindGateState.withCheckingAccountId(accountId)
        val job = viewLifecycleOwner.lifecycleScope.launch {
            try {
                val status = withContext(Dispatchers.IO) {
                    repository.queryStatus()
                }
                // The account can change while the status query runs on IO. A result for an older
                // account is dropped.
                if (mobileBindAccountId() != accountId) {
                    return@launch
                }
                val nextState = mobileBindGateState.updatePassedAccount(accountId, status)
                // When updatePassedAccount returns the same instance, nothing is applied or shown.
                if (nextState === mobileBindGateState) {
                    return@launch
                }
                mobileBindGateState = nextState
                if (status.isMobileBoundFlag || !status.isNeedBindMobileFlag) {
                    allowHomeAfterMobileBind(accountId)
                } else {
                    presentMobileBindIfNeeded(accountId)
                }
            } catch (error: Throwable) {
                // Cancellation is rethrown rather than handled below, so a cancelled check never
                // lets the home screen continue.
                if (error is CancellationException) {
                    throw error
                }
                // A failed query does not block the home screen, but only while the same account
                // is still active.
                if (mobileBindAccountId() == accountId) {
                    mobileBindGateState = mobileBindGateState.clearCheckingAccountId(accountId)
                    continueHomeAfterMobileBindCheck()
                }
            } finally {
                // Only clears the field if it still holds this job.
                if (mobileBindCheckJob === coroutineContext[Job]) {
                    mobileBindCheckJob = null
                }
                // Runs after the job field is cleared, so a queued recheck can start a new job.
                consumePendingMobileBindRecheck(accountId)
            }
        }
        // The finally block compares against this field, so the new job must be stored here.
        mobileBindCheckJob = job
    }

    private fun clearOnboardingCategory() {
        selectedOnboardingCategoryIndex = null
        inputFromCategoryQuery = false
        isCategoryQueryListDismissed = false
        displayedCategoryQueries = emptyList()
        // Views may not be created yet, so each step checks its lateinit first.
        if (::categoryQueryContainer.isInitialized) {
            categoryQueryContainer.removeAllViews()
        }
        if (::composeBar.isInitialized) {
            composeBar.setHomeCategory(null)
        }
        if (::assistantHero.isInitialized) {
            updateOnboardingVisibility()
        }
    }

    private fun clipCategoryQueryListBelowTopBar() {
        if (!::categoryQueryViewport.isInitialized || !::composeBar.isInitialized) {
            return
        }
        val root = view ?: return
        val topBar = root.findViewById<View>(R.id.accio_work_top_bar) ?: return
        // A hidden viewport drops its clip.
        if (categoryQueryViewport.visibility != View.VISIBLE) {
            categoryQueryViewport.clipBounds = null
            return
        }

        val viewportTop = categoryQueryViewport.top
        val viewportHeight = categoryQueryViewport.height
        val viewportWidth = categoryQueryViewport.width

        // 视口被顶栏遮住的高度
        val topBarOverlap = (topBar.bottom - viewportTop).coerceAtLeast(0)

        if (viewportWidth > 0 && viewportHeight > 0) {
            // For example, a top bar bottom of 120, viewport top of 80 and height of 300 give a
            // clip from 40 to 300. Overlap is capped at the height.
            val top = topBarOverlap.coerceAtMost(viewportHeight)
            categoryQueryViewport.clipBounds = Rect(0, top, viewportWidth, viewportHeight)
        }
        val layoutParams = categoryQueryViewport.layoutParams as? ConstraintLayout.LayoutParams ?: return
        // For example, a compose bar top of 900, top bar bottom of 120 and margins of 8 and 8 give
        // a max height of 764. This never goes below 0.
        val maxHeight = (
            composeBar.top - topBar.bottom - layoutParams.topMargin - layoutParams.bottomMargin
            ).coerceAtLeast(0)
        // Layout params are reassigned only on change, so an unchanged height requests no new
        // layout.
        if (layoutParams.matchConstraintMaxHeight != maxHeight) {
            layoutParams.matchConstraintMaxHeight = maxHeight
            categoryQueryViewport.layoutParams = layoutParams
        }
    }

    private fun completeDailyCreditsBannerHiding() {
        cancelDailyCreditsBannerAnimation()
        dailyCreditsBanner.visibility = View.GONE
        // Alpha and enabled are restored so the banner is usable when shown again.
        dailyCreditsBanner.alpha = 1f
        dailyCreditsBanner.isEnabled = true
    }

    private fun completeEnvironmentGuide() {
        // Does nothing when no guide exists.
        if (environmentGuide == null) return
        environmentGuideExposure.finish(SystemClock.uptimeMillis())
        pauseEnvironmentGuide()
    }

    internal fun confirmedAttributionSpaceKey(accountId: String?): String? {
        val appSpaceState = AppSpaceManager.state.value
        val resolvedSpaceKey = appSpaceState.space.stableKey
        // Returns the space key only when the state belongs to this account and is ready, not
        // switching and not synchronizing. Otherwise it returns null.
        return resolvedSpaceKey.takeIf {
            accountId != null &&
                accountId == appSpaceState.accountId &&
                appSpaceState.isReady &&
                !appSpaceState.isSwitching &&
                !appSpaceState.isSynchronizing
        }
    }

    private fun consumePendingMobileBindRecheck(accountId: String) {
        if (!hasPendingMobileBindRecheck) {
            return
        }
        hasPendingMobileBindRecheck = false
        // A recheck runs only for the same account, with a view, logged in and resumed. Otherwise
        // the flag is dropped.
        if (mobileBindAccountId() == accountId &&
            view != null && isLoggedIn() &&
            viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            checkMobileBindThenContinue()
        }
    }

    private fun continueHomeAfterMobileBindCheck() {
        // Clears all pending bind state, stops the present poll and closes any sheet before
        // resuming the held submit.
        mobileBindVerifyToken = null
        pendingMobileBindAccountId = null
        mobileBindPresentRounds = 0
        mobileBindPresentTicks = 0
        view?.removeCallbacks(mobileBindPresentPoll)
        mobileBindSheet?.dismissDialog()
        mobileBindSheet = null
        resumePendingSubmitIfReady()
        maybeRetryPendingResume()
    }

    private fun conversationOptionTitle(
        catalog: AccioWorkConversationOptionsCatalog?,
        selected: AccioWorkConversationOption?,
    ): String? {
        val resolvedItemName = if (selected == null) {
            null
        } else {
            // A blank display name falls back to the option id.
            selected.displayName.takeIf { displayName ->
                displayName.isBlank().not()
            } ?: selected.id
        }
        return TitleResolver.resolveDisplayTitle(
            catalog?.label,
            catalog?.options.orEmpty().any { option ->
                option.isAvailable()
            },
            resolvedItemName,
        )
    }

    /** 构建 onboarding 选项胶囊按钮。 */
    private fun createOnboardingOptionTab(option: OnboardingOption): ShadowContainer {
        val context = requireContext()
        val shadowBlurPx = onboardingPillShadowBlurPx()
        val tab = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            orientation = LinearLayout.HORIZONTAL
            val padding = onboardingCategoryBubblePaddingPx()
            setPadding(padding, 0, padding, 0)
        }
        // The icon view is added only for a non-blank icon.
        if (!option.icon.isBlank()) {
            tab.addView(
                LoadableImageView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(dp(16), dp(16)).apply {
                        marginEnd = dp(4)
                    }
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    load(option.icon)
                },
            )
        }
        tab.addView(
            TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                gravity = Gravity.CENTER
                includeFontPadding = false
                isSingleLine = true
                maxWidth = dp(280)
                ellipsize = TextUtils.TruncateAt.END
                text = option.name
                textSize = onboardingBubbleTitleSp()
                // 优先采用 nameColor，缺失或解析失败时回落默认主色。
                val customNameColor = option.nameColor
                    .takeIf { it.isNotEmpty() }
                    ?.let { runCatching { Color.parseColor(it) }.getOrNull() }
                setTextColor(
                    customNameColor
                        ?: ContextCompat.getColor(context, R.color.work_action_primary),
                )
            },
        )
        // The gap shrinks by twice the shadow blur. For example, a gap of 12 with a blur of 4
        // gives 4. The bottom padding is negative by the shadow pad.
        return tab.wrapOnboardingPill(
            heightPx = onboardingCategoryBubbleHeightPx(),
            gapPx = onboardingCategoryBubbleGapPx() - 2 * shadowBlurPx,
            bottomPaddingPx = -onboardingPillShadowBottomPadPx(),
        ).apply {
            contentDescription = option.name
            setOnClickListener {
                onOnboardingOptionClick(option)
            }
        }
    }

    companion object
}
