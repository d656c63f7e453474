package com.galnetra.work.home

import android.alibaba.support.base.fragment.ParentBaseFragment
import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.galnetra.android.app.R
import com.galnetra.work.home.dialog.WorkEnvironmentController
import com.galnetra.work.home.widget.HomeEnvironmentLoadingView
import com.galnetra.work.mobilebind.WorkMobileBindDialog
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.view.ShadowContainer
import com.galnetra.work.widget.ComposeBar
import kotlinx.coroutines.Job
import unnamed.AccountSession
import unnamed.ActivityStateUtils
import unnamed.CustomTypefaceSpan
import unnamed.DynamicCopyTextSegment
import unnamed.FontManager
import unnamed.LinkReadinessState
import unnamed.SpaceDiagnosticsReporter
import unnamed.UtTrackManager

class AccioWorkFragment : ParentBaseFragment(), AccioWorkHomeController {
    internal lateinit var composeBar: ComposeBar
    private var dailyCreditsAutoDismissJob: Job? = null
    private lateinit var dailyCreditsBanner: ShadowContainer
    private var dailyCreditsBannerAnimator: ValueAnimator? = null
    private var dailyCreditsReadinessRetryCount = 0
    /**
     * canApplyDailyCreditsResult drops any result whose generation no longer equals this value.
     */
    private var dailyCreditsRequestGeneration = 0L
    private var dailyCreditsWindowFocusRoot: View? = null
    internal var environmentController: WorkEnvironmentController? = null
    private var isDailyCreditsBannerDismissing = false
    /**
     * Null means the host has not reported visibility yet, and every check uses != false, so null
     * counts as visible.
     */
    internal var isHomeVisibleByHost: Boolean? = null
    internal var mobileBindSheet: WorkMobileBindDialog? = null
    private var pendingMobileBindAccountId: String? = null
    internal var recommendedQueryAnimationGeneration = 0
    private lateinit var recommendedQueryContainer: LinearLayout
    internal var selectedAgent: AgentVO? = null
    private var sidebarOpener: Runnable? = null
    private lateinit var topEnvironment: View
    private lateinit var topEnvironmentDown: ImageView
    private lateinit var topEnvironmentIcon: ImageView
    private lateinit var topEnvironmentLoading: HomeEnvironmentLoadingView
    private lateinit var topEnvironmentOnlineDot: View
    private lateinit var topEnvironmentText: TextView
    internal val recommendedQuerySweeps: MutableList<ValueAnimator> = mutableListOf()
    private val dailyCreditsReadinessRetry = object : Runnable {
        override fun run() {
            bindDailyCreditsBanner()
        }
    }
    private val spaceDiagnostics = SpaceDiagnosticsReporter()

    // Keeps the category query list clipped below the top bar whenever its layout changes.
    private val categoryQueryLayoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        clipCategoryQueryListBelowTopBar()
    }

    private fun bindHeaderEnvironment(readinessState: LinkReadinessState) {
        // This is a no-op until the header views are bound.
        if (!this::topEnvironment.isInitialized) return
        val pcDevice = viewModel.pcDevice.value
        // The live PC device name wins over the runtime snapshot name.
        val deviceName = if (pcDevice != null) {
            pcDevice.deviceName
        } else {
            viewModel.runtimeState.value?.snapshotDeviceName
        }
        // A blank name, or one equal to the work_cd_desktop string, falls back to the generic
        // desktop label.
        val name = deviceName.orEmpty().trim().takeIf { it.isNotEmpty() && it != getString(R.string.work_cd_desktop) }
            ?: getString(R.string.work_environment_desktop)
        val status = HomeEnvironmentStatus.from(
            isLoggedIn(),
            readinessState.rcLinkType == RcLinkType.PC,
            readinessState.phase,
        )
        val tint = ContextCompat.getColor(requireContext(), R.color.work_home_text_secondary)
        topEnvironment.visibility = View.VISIBLE
        // A status title, when the status has one, replaces the device name.
        topEnvironmentText.text = status.titleRes?.let(::getString) ?: name
        topEnvironmentText.setTextColor(
            if (status.isDisconnected) ContextCompat.getColor(
                requireContext(),
                R.color.work_home_environment_warning,
            ) else tint,
        )
        topEnvironment.contentDescription = topEnvironmentText.text
        topEnvironmentIcon.visibility = if (status.isLoading) View.GONE else View.VISIBLE
        topEnvironmentIcon.setImageResource(
            when {
                status.isDisconnected -> R.drawable.work_home_environment_info
                // Guests and VPS links both show the cloud icon.
                status == HomeEnvironmentStatus.GUEST || readinessState.rcLinkType == RcLinkType.VPS ->
                    R.drawable.work_home_environment_cloud

                else -> R.drawable.work_home_environment_computer
            },
        )
        // The disconnected info icon keeps its own colors, while the other icons take the
        // secondary text tint.
        topEnvironmentIcon.imageTintList = if (status.isDisconnected) null else ColorStateList.valueOf(tint)
        topEnvironmentDown.imageTintList = ColorStateList.valueOf(tint)
        topEnvironmentOnlineDot.visibility = if (status.showsOnlineDot) View.VISIBLE else View.GONE
        topEnvironmentLoading.visibility = if (status.isLoading) View.VISIBLE else View.GONE
        // The spinner animates only while the fragment is resumed, not hidden and not hidden by
        // the host, even when the loading view is shown.
        topEnvironmentLoading.setAnimationEnabled(
            status.isLoading && isResumed && !isHidden &&
                isHomeVisibleByHost != false,
        )
    }

    private fun bindHomeSpaceDiagnostics() {
        if (view == null) return
        // The enum name is lowercased, so PC is reported as "pc".
        spaceDiagnostics.bind(
            linkType = viewModel.linkTypeFlow.value.name.lowercase(),
            availableAgentIds = viewModel.agentsFlow.value.map { it.id },
            hasSelectedAgent = selectedAgent != null,
            shownProvider = { isResumed && !isHidden && isHomeVisibleByHost != false && view?.isShown == true },
        )
    }

    private fun bindStaticActions(view: View) {
        view.findViewById<View>(R.id.accio_work_menu_button).setOnClickListener {
            pauseEnvironmentGuide()
            UtTrackManager.trackClick(
                ":::accio_page.menu_clk",
                mapOf("rcLinkType" to viewModel.linkTypeFlow.value.name),
            )
            // An injected opener takes precedence, then the activity if it implements
            // AccioWorkSidebarOpener; otherwise the click only tracks.
            sidebarOpener?.run() ?: (activity as? AccioWorkSidebarOpener)?.openAccioWorkSidebar()
        }
    }

    /**
     * Each span covers only the text just appended, and EXCLUSIVE_EXCLUSIVE keeps later segments
     * from inheriting it. For example, "Get " plus highlighted "50" gives a span over 4..6.
     */
    private fun buildDynamicCopyRichText(segments: List<DynamicCopyTextSegment>): CharSequence {
        val builder = SpannableStringBuilder()
        for (segment in segments) {
            val start = builder.length
            builder.append(segment.text)
            if (segment.highlighted) {
                val color = ContextCompat.getColor(requireContext(), R.color.accio_accent_brand_color)
                builder.setSpan(ForegroundColorSpan(color), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                val typeface = FontManager.boldTypeface() ?: Typeface.DEFAULT_BOLD
                builder.setSpan(CustomTypefaceSpan(typeface), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return builder
    }

    // A result only applies to the latest request for the account that is still bound.
    private fun canApplyDailyCreditsResult(generation: Long, accountId: String?): Boolean =
        generation == dailyCreditsRequestGeneration && isAdded && view != null &&
            mobileBindAccountId() == accountId

    private fun canPresentMobileBind(): Boolean {
        val root = view ?: return false
        return isAdded && root.isAttachedToWindow &&
            viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    }

    internal fun canShowEnvironmentGuide(): Boolean {
        val root = view ?: return false
        val hostActivity = activity ?: return false
        // The guide is shown only when no environment dialog, mobile-bind sheet or pending bind is
        // competing for the screen.
        return this::composeBar.isInitialized && this::topEnvironment.isInitialized && isResumed && !isHidden &&
            isHomeVisibleByHost != false && isLoggedIn() && !isHomeKeyboardVisible() && root.isShown &&
            topEnvironment.isShown && root.hasWindowFocus() && !ActivityStateUtils.isUnavailable(hostActivity) &&
            environmentController?.isShowing() != true &&
            mobileBindSheet?.isShowing() != true &&
            pendingMobileBindAccountId == null
    }

    private fun cancelDailyCreditsBannerAnimation() {
        val animator = dailyCreditsBannerAnimator
        // The field is cleared before cancel() so any listener that cancel() fires sees no active
        // animator.
        dailyCreditsBannerAnimator = null
        animator?.cancel()
        isDailyCreditsBannerDismissing = false
        if (this::dailyCreditsBanner.isInitialized) {
            dailyCreditsBanner.translationY = 0f
        }
    }

    private fun cancelDailyCreditsBannerAutoDismiss() {
        dailyCreditsAutoDismissJob?.cancel()
        dailyCreditsAutoDismissJob = null
    }

    private fun cancelDailyCreditsBannerReadinessRetry() {
        // Callbacks are removed only from the recorded root, and the count resets so the next bind
        // starts its retries from zero.
        dailyCreditsWindowFocusRoot?.removeCallbacks(dailyCreditsReadinessRetry)
        dailyCreditsReadinessRetryCount = 0
    }

    private fun cancelRecommendedQueryAnimations() {
        // Bumping the generation lets sweep work started under an earlier generation tell that it
        // is stale once it compares its captured value.
        recommendedQueryAnimationGeneration++
        for (animator in recommendedQuerySweeps) {
            animator.cancel()
        }
        recommendedQuerySweeps.clear()
        if (this::recommendedQueryContainer.isInitialized) {
            // Rows go back to their resting state, fully visible, unrotated and clickable, so a
            // cancelled reveal never leaves them hidden or inert.
            for (index in 0 until recommendedQueryContainer.childCount) {
                val row = recommendedQueryContainer.getChildAt(index) as? RecommendedQueryRow ?: continue
                row.animate().cancel()
                row.revealProgress = null
                row.alpha = 1f
                row.translationX = 0f
                row.rotationY = 0f
                row.isClickable = true
            }
        }
    }

    private fun capCategoryQueryListHeight() {
        clipCategoryQueryListBelowTopBar()
    }

    /**
     * Any change of user, link type, workspace or agent yields a different key, such as
     * "u1|PC|w9|a3".
     */
    private fun carouselScope(): String = listOf(
        AccountSession.getInstance().userId,
        viewModel.linkTypeFlow.value.name,
        viewModel.workspaceId,
        displayedHomeAgent().id,
    ).joinToString("|")
}
