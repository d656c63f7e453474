package com.galnetra.work.home

import android.alibaba.support.base.fragment.ParentBaseFragment
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.lifecycleScope
import com.galnetra.android.app.R
import com.galnetra.work.connectors.ConnectorBindingController
import com.galnetra.work.connectors.DraftStore
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.view.ShadowContainer
import com.galnetra.work.widget.ComposeBar
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.ViewTimer

class AccioWorkFragment :
    ParentBaseFragment(),
    AccioWorkHomeController {
    private lateinit var topEnvironment: View
    private lateinit var topEnvironmentIcon: ImageView
    private lateinit var topEnvironmentDown: ImageView
    private var environmentGuide: WorkEnvironmentGuideView? = null
    private lateinit var environmentGuideExposure: ViewTimer
    private lateinit var composeBar: ComposeBar
    private lateinit var dailyCreditsBanner: ShadowContainer
    private var dailyCreditsAutoDismissJob: Job? = null
    private var dailyCreditsBannerAnimator: ValueAnimator? = null
    private var isDailyCreditsBannerAppearancePending = false
    private var isDailyCreditsBannerDismissing = false
    private var connectorBindingController: ConnectorBindingController? = null

    /** 贴在上环境行正下方；真实位置在 [updateEnvironmentGuide] 测量后写入。 */
    private fun updateEnvironmentGuide() {
        val root = view as? ConstraintLayout ?: return
        if (!::composeBar.isInitialized) return
        val anchor = topEnvironment

        // 没到展示条件时暂停提示。
        if (!canShowEnvironmentGuide() || environmentGuideExposure.isCompleted) {
            pauseEnvironmentGuide()
            return
        }

        // Home 还没 layout 或布局太窄时不展示。
        if (anchor.width == 0 || root.width <= dp(32)) {
            pauseEnvironmentGuide()
            return
        }
        // View 坐标转到 Home 容器坐标，方便写入 ConstraintLayout.translation。
        val rootLocation = IntArray(2)
        val anchorLocation = IntArray(2)
        root.getLocationInWindow(rootLocation)
        anchor.getLocationInWindow(anchorLocation)
        val anchorY = anchorLocation[1] - rootLocation[1]

        // 首次进入时创建提示 View；关闭和点击统计直接绑定在 View 上。
        var guide = environmentGuide
        if (guide == null) {
            guide = WorkEnvironmentGuideView(requireContext()).apply {
                onClose = {
                    trackEnvironmentGuideClick("close")
                    completeEnvironmentGuide()
                }
                onBodyClick = {
                    trackEnvironmentGuideClick("bubble")
                }
            }
        }

        val codeAnchor = composeBar.environmentGuideCardAnchor()
        if (!codeAnchor.isShown || codeAnchor.width == 0) {
            // 卡片锚点不可见或未布局时不展示。
            pauseEnvironmentGuide()
            return
        }
        val codeLocation = IntArray(2)
        codeAnchor.getLocationInWindow(codeLocation)
        val codeAnchorX = codeLocation[0] - rootLocation[0]
        // Clamp the width to the room left before the right padding. For example, root 400,
        // paddingRight 16, codeAnchorX 300 and anchor width 200 give min(200, 84) = 84. That is
        // below 96, so the guide is paused.
        val codeWidth = minOf(codeAnchor.width, root.width - root.paddingRight - codeAnchorX)
        if (codeWidth < dp(96)) {
            pauseEnvironmentGuide()
            return
        }
        guide.bind(getString(R.string.work_environment_switch_guide), codeWidth)
        val widthSpec = View.MeasureSpec.makeMeasureSpec(codeWidth, View.MeasureSpec.AT_MOST)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        guide.measure(widthSpec, heightSpec)
        // 提示放在上环境行下方 4dp 处。
        val y = anchorY + anchor.height + dp(4)
        if (guide.measuredWidth <= 0 || guide.measuredHeight <= 0 || y < root.paddingTop) {
            pauseEnvironmentGuide()
            return
        }

        // A newly created guide is stored only after every check passes. If a check fails, the
        // guide is dropped and a new one is created next time.
        val isNewGuide = environmentGuide == null
        if (isNewGuide) {
            // 首次插入 Home 容器。
            root.addView(guide, ConstraintLayout.LayoutParams(guide.measuredWidth, guide.measuredHeight).apply {
                leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            })
            environmentGuide = guide
        } else {
            val existingParams = guide.layoutParams
            if (existingParams.width != guide.measuredWidth || existingParams.height != guide.measuredHeight) {
                existingParams.width = guide.measuredWidth
                existingParams.height = guide.measuredHeight
                guide.layoutParams = existingParams
            }
        }
        // 用 translation 定位。
        guide.translationX = (codeAnchorX - root.paddingLeft).toFloat()
        guide.translationY = (y - root.paddingTop).toFloat()
        // 尖角对准上环境图标和下拉箭头组成的最小矩形中心。
        val iconLocation = IntArray(2)
        val arrowLocation = IntArray(2)
        val baseScope = topEnvironmentIcon.parent as View
        baseScope.getLocationInWindow(iconLocation)
        topEnvironmentDown.getLocationInWindow(arrowLocation)
        // The icon's parent gives the left edge and width, not the icon itself.
        val targetLeft = minOf(iconLocation[0], arrowLocation[0]) - rootLocation[0]
        val targetRight = maxOf(
            iconLocation[0] + baseScope.width,
            arrowLocation[0] + topEnvironmentDown.width,
        ) - rootLocation[0]
        // The pointer is measured from the guide's left edge, which is codeAnchorX. For example,
        // target 40..100 has centre 70, and with codeAnchorX 16 this gives pointerX 54.
        guide.pointerX = ((targetLeft + targetRight) / 2f) - codeAnchorX
        if (isNewGuide) {
            // 首次插入的提示在预绘制时触发曝光。
            guide.doOnPreDraw {
                environmentGuideExposure.start(guide)
            }
        }
        // Keep the guide drawn above the credits banner.
        guide.translationZ = dailyCreditsBanner.z + dp(1)
        // Call bringToFront only when needed, since it requests a new layout.
        if (root.indexOfChild(guide) != root.childCount - 1) {
            guide.bringToFront()
        }
    }

    private fun updateDailyCreditsBannerAppearance() {
        if (isDailyCreditsBannerDismissing) return
        if (!::dailyCreditsBanner.isInitialized || dailyCreditsBanner.visibility != View.VISIBLE ||
            dailyCreditsBanner.alpha <= 0.01f || !isDailyCreditsHomeVisible()
        ) {
            cancelDailyCreditsBannerAnimation()
            return
        }
        // The slide-in runs once for each pending request. Repeated calls while it is running do
        // nothing.
        if (!isDailyCreditsBannerAppearancePending || dailyCreditsBannerAnimator != null) return
        // With motion turned off, the request is used up without animating, and the banner keeps
        // its current translation.
        if (!agentMotionEnabled()) {
            isDailyCreditsBannerAppearancePending = false
            return
        }

        val animator = ValueAnimator.ofFloat(-dp(16).toFloat(), 0f).apply {
            duration = 240L
            interpolator = PathInterpolator(0f, 0f, 0.2f, 1f)
            addUpdateListener { dailyCreditsBanner.translationY = it.animatedValue as Float }
            addListener(
                object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Only the animator still stored in the field may clear the pending flag
                        // and start the dismiss timer. An end callback from an animator that has
                        // since been replaced is ignored.
                        if (dailyCreditsBannerAnimator === animation) {
                            dailyCreditsBannerAnimator = null
                            isDailyCreditsBannerAppearancePending = false
                            updateDailyCreditsBannerAutoDismiss()
                        }
                    }
                },
            )
        }
        // Set the start offset before starting so the banner never draws one frame at its resting
        // position and then jumps up 16dp.
        dailyCreditsBanner.translationY = -dp(16).toFloat()
        dailyCreditsBannerAnimator = animator
        animator.start()
    }

    private fun updateDailyCreditsBannerAutoDismiss() {
        if (!::dailyCreditsBanner.isInitialized || dailyCreditsBanner.visibility != View.VISIBLE ||
            dailyCreditsBanner.alpha <= 0.01f || !isDailyCreditsHomeVisible() ||
            isDailyCreditsBannerAppearancePending || isDailyCreditsBannerDismissing || dailyCreditsBannerAnimator != null
        ) {
            cancelDailyCreditsBannerAutoDismiss()
            return
        }
        // Only one timer runs at a time. Further calls do not restart the 5s countdown.
        if (dailyCreditsAutoDismissJob != null) return
        // The timer is tied to the view lifecycle, so it is cancelled when the view is destroyed.
        dailyCreditsAutoDismissJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(5000L)
            // Clear the job before checking again so a later call can schedule a new timer. The
            // banner state is checked again because it may have changed during the 5s.
            dailyCreditsAutoDismissJob = null
            if (dailyCreditsBanner.visibility == View.VISIBLE &&
                dailyCreditsBanner.alpha > 0.01f &&
                isDailyCreditsHomeVisible()
            ) {
                dismissDailyCreditsBanner("auto_dismiss")
            }
        }
    }

    private fun updateConnectorBindingContext(agent: AgentVO?) {
        val linkType = viewModel.linkTypeFlow.value
        connectorBindingController?.rebindAgentDefaults(
            agent = agent,
            pluginIds = viewModel.selectedPluginIds,
            cacheScopeKey = "home:${AccioWorkRuntime.workspace?.teamId}:$linkType:${agent?.id}",
            credentialProfileId = linkType,
            credentialProjectId = DraftStore.linkKeyFor(linkType),
        )
    }

    companion object {
        @JvmStatic
        fun newInstance(): AccioWorkFragment = AccioWorkFragment()
    }
}
