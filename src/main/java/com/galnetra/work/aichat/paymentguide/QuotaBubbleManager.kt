/*
 * Shows a quota prompt bubble above an anchor view inside a chat container, based on subscription
 * data that loads asynchronously. checkAndShow records the current account and team id, then
 * requests personal or team subscription info. The QuotaDecisionCallback confirms that the views
 * are still attached and the account and space are unchanged before tryShowBubble classifies
 * credits as NONE, LOW or EXHAUSTED. showBubble adds the bubble at the container's bottom, sets
 * its bottom margin relative to the anchor, and keeps it in place through an anchor layout
 * listener. The current bubble, its state, the listener and the pending auto-dismiss are singleton
 * fields shared by every show and hide path, and repeat prompts are suppressed through
 * SharedPreferences flags.
 */
package com.galnetra.work.aichat.paymentguide

import android.alibaba.member.base.MemberInterface
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.galnetra.android.app.R
import com.galnetra.work.runtime.AccioWorkRuntime
import unnamed.MembershipInfo
import unnamed.UtTrackManager

/**
 * 配额气泡管理器。
 *
 * 在聊天界面中展示配额相关提示：
 * - LOW（低配额）：剩余额度不超过总额度的 20%
 * - EXHAUSTED（耗尽）：剩余额度为 0
 */
object QuotaBubbleManager {

    /**
     * Placement id passed to openSubscriptionPage when the action button is tapped.
     */
    private const val BANNER_PLACEMENT_ID = "work_quota_insufficient_banner"

    /** 低配额判定阈值 */
    private const val LOW_QUOTA_RATIO = 0.2

    /** 低配额气泡自动消失延迟（毫秒） */
    private const val AUTO_DISMISS_DELAY_MS = 15_000L

    // 低配额防重复
    private const val PREFS_NAME = "accio_work_quota_bubble"
    private const val KEY_LOW_SHOWN = "quota_low_bubble_shown"
    private const val KEY_LOW_CLICKED = "quota_low_bubble_clicked"

    // 耗尽防重复（按 conversationId 维度记录点击）
    private const val KEY_EXHAUSTED_CLICKED_CIDS = "quota_exhausted_clicked_cids"
    /**
     * Cap on stored conversation ids; recordClick drops the oldest entries beyond it.
     */
    private const val MAX_CLICKED_CIDS = 200

    /**
     * Non-null only while a bubble from showBubble is live; tryShowBubble pairs it with
     * currentState to avoid rebuilding a bubble of the same state.
     */
    private var currentBubble: PaymentGuideBubbleView? = null
    private var currentState: QuotaState = QuotaState.NONE
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Kept so cancelAutoDismiss can remove the posted runnable before any replacement or
     * dismissal.
     */
    private var pendingDismiss: Runnable? = null
    /**
     * The listener and the view it was added to are stored together so detachAnchorListener
     * removes it from the right view.
     */
    private var anchorLayoutListener: View.OnLayoutChangeListener? = null
    private var anchorView: View? = null

    enum class QuotaState { NONE, LOW, EXHAUSTED }

    // ---- 公开接口 ----

    fun checkAndShow(
        container: ViewGroup,
        anchor: View,
        anchorBottomOffsetDp: Int = 8,
        forceRefresh: Boolean,
        conversationId: String? = null,
        didDecide: ((click: Boolean) -> Unit)? = null,
    ) {
        // When not logged in, this reports false without querying subscription info and without
        // hiding an existing bubble.
        if (!MemberInterface.getInstance().isLoggedIn()) {
            didDecide?.invoke(false)
            return
        }

        val mi = MemberInterface.getInstance()
        val accountId = mi.getAccountId()
        // A non-null team id selects the team subscription request here and the team credit rules
        // in tryShowBubble.
        val spaceId = AccioWorkRuntime.sessionStateFlow.value.spaceId.teamId

        // isEntering is the inverse of forceRefresh, so a non-forced check counts as entering and
        // never raises the LOW bubble.
        val callback = QuotaDecisionCallback(
            container = container,
            anchor = anchor,
            accountId = accountId,
            memberInterface = mi,
            spaceId = spaceId,
            didDecide = didDecide,
            offsetDp = anchorBottomOffsetDp,
            isEntering = !forceRefresh,
            conversationId = conversationId,
        )

        if (spaceId != null) {
            mi.getSpaceSubscriptionInfo(spaceId, forceRefresh, callback)
        } else {
            mi.getSubscriptionInfo(forceRefresh, callback)
        }
    }

    /**
     * With no bubble present it only clears the timer, the listener and the state, so repeated
     * calls are harmless.
     */
    fun hideBubble() {
        cancelAutoDismiss()
        detachAnchorListener()
        val bubble = currentBubble
        if (bubble != null) {
            bubble.dismiss()
            currentBubble = null
        }
        currentState = QuotaState.NONE
    }

    // ---- 决策流程 ----

    private fun tryShowBubble(
        rd: MembershipInfo?,
        container: ViewGroup,
        anchor: View,
        offsetDp: Int,
        isEntering: Boolean,
        conversationId: String?,
        isTeamSpace: Boolean = false,
    ): Boolean {
        // Missing subscription data leaves any current bubble untouched and reports false.
        if (rd == null) return false

        // 个人场景用 MemberInterface 计算，团队场景用 getMemberAvailableCredits()
        val credits = if (isTeamSpace) {
            rd.getMemberAvailableCredits()
        } else {
            MemberInterface.getInstance().getAvailableCredits(rd)
        }
        val state = resolveQuotaState(credits, rd, isTeamSpace)

        // A recovered quota actively removes a bubble that was shown earlier.
        if (state == QuotaState.NONE) {
            hideBubble()
            return false
        }

        val context = container.context

        // 进入浮层不触发 LOW 气泡
        if (state == QuotaState.LOW) {
            // LOW is skipped on entry and after it was shown or clicked once; both flags are
            // stored with no account or conversation in the key.
            if (isEntering) return false
            // 按用户维度防重复：已展示过或已点击过，跳过
            if (hasShownLow(context) || hasClickedLow(context)) return false
        }
        // 耗尽：该会话下已点击过气泡，跳过
        if (state == QuotaState.EXHAUSTED && !conversationId.isNullOrEmpty()) {
            // With a null or empty conversationId the per-conversation check is skipped, so
            // EXHAUSTED can show on every check.
            if (getClickedConversationIds(context).contains(conversationId)) return false
        }

        // 已有相同状态气泡，不重复创建
        if (currentBubble != null && currentState == state) {
            return true
        }

        val isElite = isEliteOrUltra(rd.getPlanName())

        // 标记已展示
        if (state == QuotaState.LOW) {
            // The shown flag is written before showBubble, so even a bubble dismissed immediately
            // counts as shown.
            markLowShown(context)
        }

        showBubble(container, anchor, offsetDp, state, isElite, credits, conversationId)
        return true
    }

    // ---- 状态判定 ----

    private fun resolveQuotaState(
        credits: Int,
        rd: MembershipInfo,
        isTeamSpace: Boolean,
    ): QuotaState {
        // 耗尽检测
        if (credits <= 0) return QuotaState.EXHAUSTED

        // 低配额检测：优先使用 AgentCreditQuota，降级 AgentQuota
        val baseline = if (isTeamSpace) {
            // 团队空间：使用 memberCreditLimit（团队成员额度）
            rd.entitlement?.agentCreditQuota?.memberCreditLimit ?: 0
        } else {
            // 个人空间：优先 agentCreditQuota；若不存在 fallback 到 agentQuota
            rd.entitlement?.agentCreditQuota?.total
                ?: rd.entitlement?.agentQuota?.total
                ?: 0
        }
        // A missing or non-positive baseline gives no ratio, so only EXHAUSTED can result without
        // one.
        if (baseline <= 0) return QuotaState.NONE
        // Example: 20 credits of a baseline of 100 gives 0.2, which is LOW; 21 credits gives 0.21,
        // which is NONE.
        if (credits.toDouble() / baseline <= LOW_QUOTA_RATIO) {
            return QuotaState.LOW
        }

        return QuotaState.NONE
    }

    /**
     * A case-insensitive match on two plan names selects the elite wording in buildMessage; null
     * or any other name uses the free/pro wording.
     */
    private fun isEliteOrUltra(planName: String?): Boolean {
        if (planName == null) return false
        return planName.equals("ELITE", ignoreCase = true) ||
            planName.equals("ULTRA", ignoreCase = true)
    }

    // ---- 气泡展示 ----

    private fun showBubble(
        container: ViewGroup,
        anchor: View,
        anchorBottomOffsetDp: Int,
        state: QuotaState,
        isElite: Boolean,
        credits: Int,
        conversationId: String? = null,
    ) {
        // Clearing the timer and listener first stops an old LOW timer or listener from acting on
        // the new bubble.
        cancelAutoDismiss()
        detachAnchorListener()

        // 移除旧气泡
        currentBubble?.let { old ->
            (old.parent as? ViewGroup)?.removeView(old)
        }

        val context = container.context
        // NONE maps to an empty variant, although tryShowBubble returns before calling here with
        // NONE.
        val stateKey = when (state) {
            QuotaState.LOW -> "low"
            QuotaState.EXHAUSTED -> "exhausted"
            QuotaState.NONE -> ""
        }
        val messageText = buildMessage(context, state, isElite, credits)
        val actionText = context.getString(R.string.work_quota_get_more_credits)

        val bubble = PaymentGuideBubbleView(context)
        bubble.applyQuotaStyle()
        bubble.bind(
            title = "",
            content = messageText,
            actionText = actionText,
        )
        // The close and action handlers both record the click, so tryShowBubble's deduplication
        // suppresses this state later; both then reset the same shared state that hideBubble does.
        bubble.setOnCloseClick {
            UtTrackManager.trackClick(
                ":::accio_message.quota_insufficient_close",
                mapOf("variant" to stateKey)
            )
            recordClick(context, state, conversationId)
            cancelAutoDismiss()
            detachAnchorListener()
            bubble.dismiss()
            currentBubble = null
            currentState = QuotaState.NONE
        }
        bubble.setOnActionClick {
            UtTrackManager.trackClick(
                ":::accio_message.quota_insufficient_clk",
                mapOf("variant" to stateKey)
            )
            recordClick(context, state, conversationId)
            cancelAutoDismiss()
            detachAnchorListener()
            bubble.dismiss()
            currentBubble = null
            currentState = QuotaState.NONE

            // 跳转付费页
            val activity = context as? Activity ?: return@setOnActionClick
            MemberInterface.getInstance().openSubscriptionPage(activity, BANNER_PLACEMENT_ID)
        }

        val density = context.resources.displayMetrics.density
        // Dp to px with rounding: at density 2.75 the 16 dp side margin is 44.5, giving 44 px, and
        // the default 8 dp offset is 22.5, giving 22 px.
        val marginPx = (16 * density + 0.5f).toInt()
        val offsetPx = (anchorBottomOffsetDp * density + 0.5f).toInt()

        // positionBubble only moves the bubble while its params remain FrameLayout.LayoutParams.
        val lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM,
        )
        lp.leftMargin = marginPx
        lp.rightMargin = marginPx

        container.addView(bubble, lp)

        // 首次定位 + 入场动画
        bubble.post { enterBubbleAfterLayout(bubble, container, anchor, offsetPx) }

        // State is set synchronously, before the posted positioning runs, so a second check in the
        // meantime sees the bubble and returns early.
        currentBubble = bubble
        currentState = state

        // 监听 anchor 位置变化，动态调整气泡位置
        attachAnchorListener(bubble, container, anchor, offsetPx)

        // 曝光打点
        UtTrackManager.trackExposure(
            ":::accio_message.quota_insufficient_exp",
            mapOf("variant" to stateKey)
        )

        // LOW 状态：15秒后自动消失（用户维度防重复由 markLowShown 覆盖）
        if (state == QuotaState.LOW) {
            // Only LOW auto-dismisses; EXHAUSTED stays until it is closed, clicked or hidden.
            scheduleAutoDismiss()
        }
    }

    /** 底部定位 + 入场动画 */
    private fun enterBubbleAfterLayout(
        bubble: PaymentGuideBubbleView,
        container: ViewGroup,
        anchor: View,
        offsetPx: Int,
    ) {
        positionBubble(bubble, container, anchor, offsetPx)
        bubble.playEnterAnimation()
    }

    /** 监听 anchor layout 变化，位置变化时重新定位气泡 */
    private fun attachAnchorListener(
        bubble: PaymentGuideBubbleView,
        container: ViewGroup,
        anchor: View,
        offsetPx: Int,
    ) {
        detachAnchorListener()
        // Reacts only to vertical bounds changes, and only while this bubble is still current and
        // attached, so a listener left from an earlier show can't move a replaced bubble;
        // repositioning is posted to run after the layout pass.
        val listener = View.OnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            if ((top != oldTop || bottom != oldBottom)
                && currentBubble === bubble
                && bubble.isAttachedToWindow
            ) {
                bubble.post {
                    repositionBubble(bubble, container, anchor, offsetPx)
                }
            }
        }
        anchor.addOnLayoutChangeListener(listener)
        anchorLayoutListener = listener
        anchorView = anchor
    }

    /** 解除 anchor layout 监听 */
    private fun detachAnchorListener() {
        // If no listener is attached, there is nothing to remove.
        val listener = anchorLayoutListener ?: return
        anchorView?.removeOnLayoutChangeListener(listener)
        anchorLayoutListener = null
        anchorView = null
    }

    /** 动态更新气泡位置（仅调整 bottomMargin） */
    private fun repositionBubble(
        bubble: PaymentGuideBubbleView,
        container: ViewGroup,
        anchor: View,
        offsetPx: Int,
    ) {
        positionBubble(bubble, container, anchor, offsetPx)
    }

    /** 通用定位：将气泡放在 anchor 上方 offsetPx 处 */
    private fun positionBubble(
        bubble: View,
        container: ViewGroup,
        anchor: View,
        offsetPx: Int,
    ) {
        // Example: with container height 1000 px, zero padding and the anchor top 800 px below the
        // container top, 1000 − 800 = 200; adding the 22 px offset gives a bottomMargin of 222, so
        // the bubble's bottom sits 22 px above the anchor's top.
        val anchorOffsetFromContainerBottom = computeAnchorOffset(anchor, container)
        val offsetFromContainerBottom = container.height - container.paddingBottom -
            anchorOffsetFromContainerBottom
        val bottomMargin = offsetFromContainerBottom + offsetPx

        val lp = bubble.layoutParams as? FrameLayout.LayoutParams
        if (lp != null) {
            // A negative margin, which occurs when the anchor lies below the container's content
            // bottom, is clamped to 0; params are reassigned only when the value changes, because
            // assigning layoutParams requests a new layout.
            val clampedMargin = bottomMargin.coerceAtLeast(0)
            if (lp.bottomMargin != clampedMargin) {
                lp.bottomMargin = clampedMargin
                bubble.layoutParams = lp
            }
        }
    }

    /** 计算 anchor 顶部相对于 container 顶部的纵向偏移 */
    private fun computeAnchorOffset(anchor: View, container: ViewGroup): Int {
        // Index 1 from getLocationInWindow is the anchor's top edge, whatever the variable name
        // says; both views use window coordinates, so the difference is their vertical distance.
        val locOnScreen = intArrayOf(0, 0)
        anchor.getLocationInWindow(locOnScreen)
        val anchorBottom = locOnScreen[1]

        val containerLoc = intArrayOf(0, 0)
        container.getLocationInWindow(containerLoc)
        return anchorBottom - containerLoc[1]
    }

    // ---- 防重复 ----

    private fun getPrefs(context: Context): SharedPreferences {
        // The same prefs file is used whichever view's context is passed in.
        return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private fun hasShownLow(context: Context): Boolean =
        getPrefs(context).getBoolean(KEY_LOW_SHOWN, false)

    private fun markLowShown(context: Context) {
        getPrefs(context).edit().putBoolean(KEY_LOW_SHOWN, true).apply()
    }

    private fun hasClickedLow(context: Context): Boolean =
        getPrefs(context).getBoolean(KEY_LOW_CLICKED, false)

    /** 读取已点击过气泡的 conversationId 列表。空字符串、纯逗号、null 都应返回空列表。 */
    private fun getClickedConversationIds(context: Context): List<String> {
        // Ids are stored as one comma-joined string; splitting and dropping empty pieces turns
        // null, "" or "," into an empty list.
        val raw = getPrefs(context).getString(KEY_EXHAUSTED_CLICKED_CIDS, null) ?: return emptyList()
        return raw.split(',')
            .filter { it.isNotEmpty() }
    }

    /** 记录气泡点击（点击关闭或点击"获取更多额度"均触发） */
    private fun recordClick(context: Context, state: QuotaState, conversationId: String?) {
        when (state) {
            QuotaState.LOW -> {
                getPrefs(context).edit().putBoolean(KEY_LOW_CLICKED, true).apply()
            }
            QuotaState.EXHAUSTED -> {
                if (!conversationId.isNullOrEmpty()) {
                    // Move to end: an existing id is removed and re-added, so the list has no
                    // duplicates and is ordered by last click. Trimming index 0 evicts the oldest,
                    // so with 200 stored, a new id makes 201 and the first is dropped.
                    val ids = getClickedConversationIds(context).toMutableList()
                    ids.remove(conversationId)
                    ids.add(conversationId)
                    while (ids.size > MAX_CLICKED_CIDS) ids.removeAt(0)
                    getPrefs(context).edit()
                        .putString(KEY_EXHAUSTED_CLICKED_CIDS, ids.joinToString(","))
                        .apply()
                }
            }
            QuotaState.NONE -> {}
        }
    }

    // ---- 自动消失 ----

    private fun scheduleAutoDismiss() {
        // Runs on the main looper after AUTO_DISMISS_DELAY_MS.
        val runnable = Runnable {
            dismissLowBubble()
        }
        pendingDismiss = runnable
        mainHandler.postDelayed(runnable, AUTO_DISMISS_DELAY_MS)
    }

    private fun dismissLowBubble() {
        // A timer that fires late never removes a bubble whose state is no longer LOW.
        if (currentState != QuotaState.LOW) return
        detachAnchorListener()
        currentBubble?.dismiss()
        currentBubble = null
        currentState = QuotaState.NONE
    }

    private fun cancelAutoDismiss() {
        pendingDismiss?.let { mainHandler.removeCallbacks(it) }
        pendingDismiss = null
    }

    // ---- 消息构建 ----

    private fun buildMessage(context: Context, state: QuotaState, isElite: Boolean, credits: Int): String {
        // Four messages are chosen from state and plan; only the LOW strings take the credit count
        // as a format argument, and the else branch covers EXHAUSTED for elite plans.
        val creditStr = credits.toString()
        return when {
            state == QuotaState.LOW && !isElite ->
                context.getString(R.string.work_quota_free_pro_low, creditStr)
            state == QuotaState.EXHAUSTED && !isElite ->
                context.getString(R.string.work_quota_free_pro_exhausted)
            state == QuotaState.LOW && isElite ->
                context.getString(R.string.work_quota_elite_low, creditStr)
            else ->
                context.getString(R.string.work_quota_elite_exhausted)
        }
    }

    // ---- 订阅信息决策回调 ----

    private class QuotaDecisionCallback(
        private val container: ViewGroup,
        private val anchor: View,
        private val accountId: String?,
        private val memberInterface: MemberInterface,
        private val spaceId: String?,
        private val didDecide: ((click: Boolean) -> Unit)?,
        private val offsetDp: Int,
        private val isEntering: Boolean,
        private val conversationId: String?,
    ) : MemberInterface.SubscriptionInfoCallback {

        override fun onSubscriptionInfoLoaded(rd: MembershipInfo?) {
            // The request is asynchronous, so the callback first checks that both views are still
            // attached and that the account and team id match those captured in checkAndShow; if
            // not, it reports false and touches no bubble.
            val bothAttached = container.isAttachedToWindow && anchor.isAttachedToWindow
            val stillValid = bothAttached &&
                accountId == memberInterface.getAccountId()
                && spaceId == AccioWorkRuntime.sessionStateFlow.value.spaceId.teamId
            if (!stillValid) {
                didDecide?.invoke(false)
                return
            }
            // Passing spaceId != null selects team-space mode, matching the request that was made.
            val showed = tryShowBubble(rd, container, anchor, offsetDp, isEntering, conversationId, spaceId != null)
            didDecide?.invoke(showed)
        }

        /**
         * A load error reports false and leaves any current bubble as it is.
         */
        override fun onSubscriptionInfoError(msg: String?) {
            didDecide?.invoke(false)
        }
    }
}
