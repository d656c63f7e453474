package com.galnetra.work.home

import android.alibaba.member.base.MemberInterface
import android.alibaba.support.base.fragment.ParentBaseFragment
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import com.galnetra.work.home.promotions.HomeTaskCardsSheet
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.session.PendingChatSessions
import com.galnetra.work.widget.ComposeBar
import unnamed.ChatFunnelTracker
import unnamed.HomePromotionTask
import unnamed.OnboardingQuerySample
import unnamed.UtTrackManager
import unnamed.ViewTimer

class AccioWorkFragment : ParentBaseFragment(), AccioWorkHomeController {

    internal lateinit var composeBar: ComposeBar

    internal var homeTaskSheet: HomeTaskCardsSheet? = null

    internal var environmentGuide: WorkEnvironmentGuideView? = null

    internal var environmentGuideExposure: ViewTimer = ViewTimer()

    internal var selectedAgent: AgentVO? = null

    private var displayedRecommendedQueries: List<OnboardingQuerySample> = emptyList()

    internal val environmentGuideAutoDismiss = Runnable {
        showEnvironmentGuide(AccioWorkEnvironmentGuidePolicy.GuideSource.AUTO, "timeout")
    }

    // Result of opening the chat for a home task; only acts while that task is still the active one.
    private fun onHomeTaskChatOpened(task: HomePromotionTask, request: ChatLaunch.Request, opened: Boolean) {
        // Cleared before the active-task check, so a task that is no longer active is not left
        // marked as opening.
        task.opening = false
        if (viewModel.activeHomeTask == task) {
            if (opened) {
                // Only a successful open ends the visit, clears the active task and closes the
                // sheet; a failed open keeps the task active.
                setHomePromotionVisitActive(false)
                task.visitTracker.end("task")
                viewModel.updateActiveHomeTask(null)
                homeTaskSheet?.close("task")
            } else {
                // The pending session is looked up by session id, resolved agent key and launch
                // id; when none matches, nothing is reported.
                val pending = PendingChatSessions.take(
                    request.sessionId,
                    viewModel.resolveAgentKey(request.agentId),
                    request.launchId
                )
                if (pending != null) {
                    ChatFunnelTracker.markFailed(pending.traceId, "navigation_failed", "navigation")
                }
            }
        }
    }

    fun openHomeAgentSwitcher() {
        // Returns before tracking, so a click that needs sign-in is not recorded as a switch.
        if (!requireLoginForHomeAction("switch_agent")) return
        UtTrackManager.trackClick(
            ":::accio_message.switch_agent_clk",
            mapOf(
                "entrySource" to "home",
                "fromAgentId" to (selectedAgent?.id ?: ""),
                "rcLinkType" to viewModel.linkTypeFlow.value.name
            )
        )
        showAgentSwitcher()
    }

    private fun openWorkHomeSignIn(scene: String) {
        UtTrackManager.trackClick(
            ":::accio_page.signin_clk",
            mapOf("entrySource" to scene)
        )
        val params = Bundle().apply {
            // Any entry source not listed falls back to the generic sign-in scene.
            putString(
                "scene", when (scene) {
                    "submit" -> "work_home_input_send"
                    "environment" -> "work_home_cloud_switch"
                    "switch_agent" -> "work_home_switch_agent"
                    "agent_card" -> "work_home_agent_card"
                    "attach" -> "work_home_input_attach"
                    "plugin" -> "work_home_input_plugin"
                    "header" -> "work_home_login_btn"
                    else -> "work_home_login"
                }
            )
        }
        MemberInterface.S().V0(params)
    }

    fun orderedHomeSwitcherAgents(): List<AgentVO> =
        viewModel.applyHomeConfig(viewModel.visibleAgents, onboardingAgent()?.id)

    fun pauseEnvironmentGuide() {
        // The compose bar is lateinit and may not be set yet if this runs before the view is
        // built.
        if (::composeBar.isInitialized) {
            composeBar.setEnvironmentGuideVisible(false)
        }
        environmentGuide?.let { guide ->
            environmentGuideExposure.pause(SystemClock.uptimeMillis())
            context?.getSharedPreferences("accio_work_environment_guide", Context.MODE_PRIVATE)
                ?.edit()
                ?.putLong("visible_duration_ms", environmentGuideExposure.getVisibleMs())
                ?.also {
                    // The shown flag is written only once the exposure timer has completed; before
                    // that only the duration is saved.
                    if (environmentGuideExposure.getIsCompleted()) {
                        it.putBoolean("shown", true)
                    }
                }
                ?.apply()
            // Cleared before the view is detached, so a repeated call finds no guide and does
            // nothing.
            environmentGuide = null
            // The auto-dismiss runnable is removed with the guide, so a pending timeout cannot
            // fire against a detached view.
            guide.removeCallbacks(environmentGuideAutoDismiss)
            guide.setOnClose(null)
            guide.setOnBodyClick(null)
            (guide.parent as? ViewGroup)?.removeView(guide)
        }
    }

    private fun populateRecommendedQueries(
        container: LinearLayout,
        samples: List<OnboardingQuerySample>,
        canRefresh: Boolean,
        animateQueries: Boolean = false
    ) {
        // Clearing first means repeated calls rebuild the rows and the refresh row instead of
        // adding to them.
        container.removeAllViews()
        samples.forEachIndexed { index, sample ->
            val row = createOnboardingQueryRow(sample, true) {
                applyOnboardingSample(sample, null, -1, index)
            }
            // The first row has no top gap, and each later row sits 4 dp below the one above it.
            row.layoutParams = (row.layoutParams as LinearLayout.LayoutParams).apply {
                topMargin = if (index == 0) 0 else dp(4)
            }
            if (animateQueries && row is RecommendedQueryRow) {
                animateRecommendedQueryRow(
                    row = row,
                    sample = sample,
                    index = index,
                    isNewRow = true,
                )
            }
            container.addView(row)
        }
        // The refresh row is never added when there are no samples.
        if (canRefresh && samples.isNotEmpty()) {
            val textColor = ContextCompat.getColor(requireContext(), R.color.work_home_text_secondary)
            val refreshRow = LinearLayout(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)).apply {
                    topMargin = dp(4)
                }
                gravity = Gravity.CENTER_VERTICAL
                orientation = LinearLayout.HORIZONTAL
                setPaddingRelative(0, 0, dp(12), 0)
                isClickable = true
                isFocusable = true
                contentDescription = getString(R.string.work_onboarding_try_others)
            }
            val icon = ImageView(refreshRow.context).apply {
                layoutParams = LinearLayout.LayoutParams(dp(16), dp(16)).apply {
                    marginEnd = dp(8)
                }
                setImageResource(R.drawable.ic_onboarding_try_others)
                imageTintList = ColorStateList.valueOf(textColor)
            }
            refreshRow.addView(icon)
            refreshRow.addView(
                TextView(refreshRow.context).apply {
                    includeFontPadding = false
                    text = getString(R.string.work_onboarding_try_others)
                    textSize = 14f
                    setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                    setTextColor(textColor)
                }
            )
            refreshRow.setOnClickListener {
                // Guards against repeated taps while a refresh is running; the row becomes
                // clickable again after the delay below.
                if (!refreshRow.isClickable) return@setOnClickListener
                refreshRow.isClickable = false
                UtTrackManager.trackClick(
                    ":::accio_page.onboarding_recommended_refresh_clk",
                    mapOf(
                        "agentId" to (selectedAgent?.id ?: ""),
                        "rcLinkType" to viewModel.linkTypeFlow.value.name
                    )
                )
                // Spinning happens only when attached and motion is enabled; otherwise the tap
                // lock lasts a fixed 420 ms.
                val animateRefreshRows = refreshRow.isAttachedToWindow && agentMotionEnabled()
                // 485 ms plus 55 ms for every row after the first
                val refreshDuration = (displayedRecommendedQueries.size - 1).coerceAtLeast(0) * 55L + 485L
                if (animateRefreshRows) {
                    icon.animate()
                        .rotation(360f)
                        .setDuration(refreshDuration)
                        .withEndAction { icon.rotation = 0f }
                        .start()
                }
                refreshRecommendedQueries()
                updateOnboardingVisibility()
                refreshRow.postDelayed(
                    { refreshRow.isClickable = true },
                    if (animateRefreshRows) refreshDuration else 420L
                )
            }
            container.addView(refreshRow)
        }
    }

    private fun positionStoreBindingGuide(button: View, hasQueries: Boolean, hasDescription: Boolean) {
        val params = button.layoutParams as ConstraintLayout.LayoutParams
        // Anchor below the queries, else below the description, else to the parent's top.
        val anchorId = when {
            hasQueries -> R.id.accio_work_recommended_queries
            hasDescription -> R.id.accio_work_agent_desc
            else -> ConstraintLayout.LayoutParams.UNSET
        }
        params.topToBottom = anchorId
        // The parent-top constraint is set only when there is no anchor, so the view is never
        // constrained to both.
        params.topToTop = if (anchorId == ConstraintLayout.LayoutParams.UNSET) {
            ConstraintLayout.LayoutParams.PARENT_ID
        } else {
            ConstraintLayout.LayoutParams.UNSET
        }
        // The gap is 4 dp under the queries, 12 dp under the description and 0 at the parent top.
        params.topMargin = if (anchorId != ConstraintLayout.LayoutParams.UNSET) dp(if (hasQueries) 4 else 12) else 0
        button.layoutParams = params
    }

    private fun prepareAccountAndResumeLoginSession(accountId: String) {
        onAccountLogin(accountId)
        handleLoginSessionReady()
    }

}
