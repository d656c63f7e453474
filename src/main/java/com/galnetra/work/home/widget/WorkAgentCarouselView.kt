/*
 * Shows agents on five reused card views laid along a shallow arc, with the centre card as the
 * selection, and lets the user move between them by dragging, flinging or tapping a side card.
 * Touch handling and outside callers both go through beginExternalSwipe, updateExternalSwipe and
 * endExternalSwipe, which shift a pixel offset. moveTo rotates the card list whenever the nearest
 * whole step changes, so card positions stay continuous. settle animates to a whole step, and
 * finish then commits it and asks onSelect to accept the new agent, animating back if it refuses.
 * Exposure and badge-nudge sampling run only when their sample methods are called, and stay paused
 * while scrolling or while the home screen is hidden.
 */
package com.galnetra.work.home.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

import com.galnetra.work.runtime.vo.AgentVO

import java.util.Collections

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

import unnamed.ExposureTracker

class WorkAgentCarouselView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Called when a settle lands on a different agent. Returning false makes finish roll the
     * selection back and animate to the previous card; null or true keeps the new one.
     */
    internal var onSelect: ((AgentVO, source: String, preview: Boolean) -> Boolean)? = null
    internal var onOpenSwitcher: (() -> Unit)? = null
    /**
     * Receives true once when a drag or settle starts, and false when the carousel comes to rest.
     */
    internal var onScrollStateChanged: ((Boolean) -> Unit)? = null
    /**
     * Reports the agent being left, the agent being approached and the fraction of one step
     * covered between them.
     */
    internal var onScrollProgress: ((AgentVO, AgentVO, Float) -> Unit)? = null
    internal var onCardExposure: ((AgentVO) -> Unit)? = null
    internal var bindCard: ((WorkAgentCard, AgentVO, Boolean) -> Unit)? = null

    /**
     * List order is slot order: index 2 is the centre card and index i sits i - 2 steps from it.
     * The list is rotated while scrolling, so the same five views are reused as cards pass the
     * centre.
     */
    private val cards = List(5) { WorkAgentCard(context) }
    private val cardExposure = ExposureTracker<String>()
    private var agents: List<AgentVO> = emptyList()
    private var scope = ""
    private var preview = true
    /**
     * Index into agents of the committed selection; the card at index 2 shows it when visualStep
     * is 0.
     */
    private var selectedIndex = 0
    /**
     * Rounded number of steps the offset covers, equal to the net rotation applied to cards since
     * the last reset.
     */
    private var visualStep = 0
    /**
     * Horizontal scroll in pixels; negative values move the cards left and bring the agents after
     * the selection towards the centre.
     */
    private var offset = 0f
    /**
     * Badge side for the centre card at rest, taken from the direction of the last committed step.
     */
    private var centerBadgeOnLeft = false
    private var dragging = false
    internal var isScrolling = false
        private set
    internal var isCommittingSelection = false
        private set
    /**
     * Bumped on every bind that changes the agents or the selection, so finish can tell whether
     * onSelect rebound the carousel and skip its rollback.
     */
    private var generation = 0

    /**
     * Distance in pixels between neighbouring card centres, which is one step of offset.
     */
    private val stride = dp(194f)
    private val sideCenterOffset = dp(21f)
    // Radius of the arc that passes through the centre card and the side cards.
    private val arcRadius = (stride * stride + sideCenterOffset * sideCenterOffset) /
        (2f * sideCenterOffset)
    private var startX = 0f
    private var startY = 0f
    /**
     * Target step of a settle in progress, or null; a swipe that interrupts the settle measures
     * its one-step limits around it.
     */
    private var settlingStep: Int? = null
    private var settleAnimation: ValueAnimator? = null
    private var swipeStartStep = 0
    private var swipeStartOffset = 0f
    private val touchConfiguration = ViewConfiguration.get(context)
    private var velocityTracker: VelocityTracker? = null

    private var homeVisible = false

    init {
        clipChildren = false
        clipToPadding = false
        cards.forEach { card ->
            addView(
                card,
                LayoutParams(card.outerWidth, card.outerHeight, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
                    .apply { topMargin = (dp(24f) - card.topShadowInset).roundToInt() }
            )
            // The step is found from the card's list index at tap time, because rotations move
            // views between slots.
            card.setOnClickListener { tapCard(card) }
        }
    }

    internal fun setHomeVisible(visible: Boolean) {
        homeVisible = visible
        // Hiding drops exposure and nudge timing state and snaps any scroll back to the committed
        // selection.
        if (!visible) {
            cardExposure.reset()
            homeVisibleSince = null
            cancelScroll()
        }
        render()
    }

    internal fun bind(items: List<AgentVO>, selectedId: String?, scope: String, preview: Boolean) {
        if (this.scope != scope) {
            cardExposure.reset()
        }
        // Agents are compared by id only, so an update with new fields but the same ids, scope and
        // preview counts as unchanged.
        val sameAgents = agents.map { it.id } == items.map { it.id } && this.scope == scope && this.preview == preview

        // In preview with unchanged agents and no explicit selection, keep the currently selected agent.
        var effectiveSelectedId = selectedId
        if (effectiveSelectedId == null && preview && sameAgents) {
            val currentAgent = agents.getOrNull(selectedIndex)
            if (currentAgent != null) {
                effectiveSelectedId = currentAgent.id
            }
        }

        // A null or absent id gives -1 here, which falls back to the first agent.
        val targetIndex = items.indexOfFirst { it.id == effectiveSelectedId }.coerceAtLeast(0)
        agents = items
        this.scope = scope
        this.preview = preview
        // Only a real change resets scrolling; an identical bind re-renders without interrupting a
        // drag or settle.
        if (!sameAgents || targetIndex != selectedIndex) {
            generation++
            cancelScroll()
            selectedIndex = targetIndex
            centerBadgeOnLeft = false
        }
        render()
    }

    /**
     * Reports horizontal scrollability in both directions whenever two or more agents exist, since
     * the carousel wraps around.
     */
    override fun canScrollHorizontally(direction: Int): Boolean = agents.size > 1

    internal fun beginExternalSwipe(): Boolean {
        if (!hasSwipeableAgents || dragging) return false
        // Starting from the current offset and the step being settled to keeps the cards from
        // jumping when a settle is interrupted.
        swipeStartStep = settlingStep ?: 0
        swipeStartOffset = offset
        // stopSettling clears settleAnimation before cancelling it, so the cancelled animation
        // never reaches finish.
        stopSettling()
        beginDrag()
        return true
    }

    internal fun updateExternalSwipe(distance: Float) {
        if (!dragging) return
        // The offset may move at most one step either way from swipeStartStep, widened to include
        // the start offset; starting at rest, it stays between -stride and +stride.
        val min = min(swipeStartOffset, -(swipeStartStep + 1) * stride)
        val max = max(swipeStartOffset, -(swipeStartStep - 1) * stride)
        val nextOffset = swipeStartOffset + distance.coerceIn(-stride, stride)
        moveTo(nextOffset.coerceIn(min, max))
    }

    internal fun endExternalSwipe(distance: Float, velocity: Float, cancelled: Boolean) {
        if (!dragging) return
        if (!cancelled) updateExternalSwipe(distance)
        // Velocity is in pixels per second, so 0.12 adds about 120 ms of further travel. For
        // example, a -10dp drag at -300dp/s projects to -46dp, which passes the -26dp threshold
        // and settles one step forward.
        val velocityBoost = velocity * 0.12f
        val projected = distance + velocityBoost
        val direction = when {
            cancelled -> 0
            projected > dp(26f) -> -1
            projected < -dp(26f) -> 1
            else -> 0
        }
        // Each swipe moves at most one step from where it started, however far or fast it went; a
        // cancelled gesture returns to swipeStartStep.
        settle(swipeStartStep + direction, source = "carousel_swipe")
    }

    internal fun cancelScroll() {
        cardExposure.pause()
        val wasScrolling = isScrolling
        stopSettling()
        dragging = false
        // moveTo rotated the list by -visualStep in total, so rotating by +visualStep restores
        // slot order for the unchanged selection.
        Collections.rotate(cards, visualStep)
        visualStep = 0
        offset = 0f
        isScrolling = false
        cards.forEach(WorkAgentCard::stopFreeBadgeNudge)
        if (wasScrolling) {
            render()
            // Skipped during finish, which reports the end of scrolling itself.
            if (!isCommittingSelection) onScrollStateChanged?.invoke(false)
        }
    }

    override fun onDetachedFromWindow() {
        cancelScroll()
        velocityTracker?.recycle()
        velocityTracker = null
        super.onDetachedFromWindow()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            velocityTracker?.recycle()
            // Only gestures that can become swipes get a tracker. It sees every event, including
            // those that go to child cards, so the velocity covers the whole gesture.
            velocityTracker = if (hasSwipeableAgents) VelocityTracker.obtain() else null
        }
        velocityTracker?.addMovement(event)
        return try {
            super.dispatchTouchEvent(event)
        } finally {
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                velocityTracker?.recycle()
                velocityTracker = null
            }
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (!hasSwipeableAgents) return false

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                val deltaX = event.x - startX
                val deltaY = event.y - startY
                // The gesture is taken from the cards only once it passes the touch slop and is
                // more horizontal than vertical; returning true sends the rest of it to
                // onTouchEvent.
                if (abs(deltaX) > touchConfiguration.scaledTouchSlop &&
                    abs(deltaX) > abs(deltaY) &&
                    beginExternalSwipe()
                ) {
                    updateExternalSwipe(deltaX)
                    return true
                }
            }
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!hasSwipeableAgents) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                val deltaX = event.x - startX
                // Starts a drag for touches that began on the carousel itself rather than on a
                // card.
                if (!dragging &&
                    abs(deltaX) > touchConfiguration.scaledTouchSlop &&
                    abs(deltaX) > abs(event.y - startY)
                ) beginExternalSwipe()
                updateExternalSwipe(deltaX)
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> if (dragging) {
                val velocityTracker = velocityTracker
                val velocityX = if (velocityTracker == null) {
                    0f
                } else {
                    velocityTracker.computeCurrentVelocity(
                        1_000,
                        touchConfiguration.scaledMaximumFlingVelocity.toFloat()
                    )
                    // Uses the first pointer's velocity, capped at the system maximum fling
                    // velocity.
                    velocityTracker.getXVelocity(event.getPointerId(0))
                }
                endExternalSwipe(
                    distance = event.x - startX,
                    velocity = velocityX,
                    cancelled = event.actionMasked == MotionEvent.ACTION_CANCEL
                )
            } else if (event.actionMasked == MotionEvent.ACTION_UP) {
                // A touch that began outside any card and never became a drag is treated as a
                // click.
                performClick()
            }
        }
        // Consuming every event keeps the rest of the gesture coming here.
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    internal fun sampleCardExposure(allowed: Boolean) {
        val visibleRect = Rect()
        var ancestor: View? = this
        var effectiveAlpha = 1f
        while (ancestor != null) {
            // Any ancestor that is even slightly transparent marks the whole carousel as not
            // visible for exposure.
            if (ancestor.alpha < 0.99f) effectiveAlpha = 0f
            ancestor = ancestor.parent as? View
        }
        val carouselVisible = allowed &&
            homeVisible &&
            !isScrolling &&
            isShown &&
            effectiveAlpha >= 0.99f &&
            hasWindowFocus() &&
            getGlobalVisibleRect(visibleRect)
        if (!carouselVisible) {
            cardExposure.pause()
            return
        }

        val screenLocation = IntArray(2)
        getLocationOnScreen(screenLocation)
        val rootLocation = IntArray(2)
        rootView.getLocationOnScreen(rootLocation)
        // getGlobalVisibleRect gives root-view coordinates. Adding the root's screen position puts
        // the clip in screen coordinates, matching the card bounds, which are offset by this
        // view's screen position.
        val clippedRect = RectF(visibleRect).apply {
            offset(rootLocation[0].toFloat(), rootLocation[1].toFloat())
        }
        val impressions = LinkedHashMap<String, AgentVO>()
        cards.forEachIndexed { index, card ->
            // A visible, opaque card counts as exposed when at least half of it is on screen.
            if (agents.isEmpty() || card.visibility != View.VISIBLE || card.alpha < 0.99f) return@forEachIndexed
            val cardRect = card.exposureBoundsInParent().apply {
                offset(screenLocation[0].toFloat(), screenLocation[1].toFloat())
            }
            val cardArea = cardRect.width() * cardRect.height()
            // positionCards sets side cards to alpha 0.6, so at rest only the centre card gets
            // past the alpha check above. intersect shrinks cardRect to the visible part, so
            // visibleArea is measured after clipping while cardArea is the full size. A 100 by 200
            // card with 100 by 120 visible gives 12000 of 20000, and counts.
            if (cardArea <= 0f || !cardRect.intersect(clippedRect)) return@forEachIndexed
            val visibleArea = cardRect.width() * cardRect.height()
            if (visibleArea >= cardArea * 0.5f) {
                // Maps the card's slot to an agent relative to the committed selection.
                val agent = agents[(selectedIndex + index - 2 + agents.size) % agents.size]
                impressions[agent.id] = agent
            }
        }
        // Each id the tracker returns from sample is mapped back to its agent and reported through
        // onCardExposure.
        cardExposure.sample(impressions.keys, SystemClock.uptimeMillis()).forEach { agentId ->
            impressions[agentId]?.let { onCardExposure?.invoke(it) }
        }
    }

    private fun beginDrag() {
        cardExposure.pause()
        dragging = true
        // Keeps ancestors from intercepting the rest of the gesture once the carousel owns it.
        parent?.requestDisallowInterceptTouchEvent(true)
        cards.forEach {
            it.stopFreeBadgeNudge()
            it.setHomeVisible(false)
            it.isSelected = false
        }
        beginScrollProgress()
    }

    private fun beginScrollProgress() {
        if (!isScrolling) {
            isScrolling = true
            onScrollStateChanged?.invoke(true)
        }
    }

    private fun dp(value: Float): Float = value * resources.displayMetrics.density

    private fun moveTo(value: Float) {
        offset = value
        // Example: an offset of -0.6 stride gives step 1. Rotating by -1 moves the former right
        // card into index 2, and positionCards places it at 1 + 0 - 0.6 = 0.4, the same position
        // it had before the rotation.
        val newStep = (-value / stride).roundToInt()
        if (newStep != visualStep) {
            Collections.rotate(cards, visualStep - newStep)
            visualStep = newStep
            // A rotation changes which agent each view shows, so the cards are rebound; otherwise
            // only their geometry moves.
            render()
        } else {
            positionCards()
        }
    }

    private fun positionCards() {
        val dynamicMotionEnabled = motionEnabled()
        cards.forEachIndexed { index, card ->
            val slot = index - 2
            // Fractional steps from the centre for this card; for example, slot 1 with offset -0.5
            // stride and visualStep 0 gives 0.5.
            val position = visualStep + slot + offset / stride
            val distance = abs(position).coerceAtMost(1f)
            val moveX = position * stride
            val centerY = sqrt(arcRadius * arcRadius - moveX * moveX)
            card.translationX = moveX
            // Places the card on the arc, so at moveX = stride it drops by sideCenterOffset.
            card.translationY = arcRadius - centerY
            // Elevation and alpha fall off linearly up to one step from the centre, leaving side
            // cards with no extra elevation and 0.6 alpha.
            card.translationZ = dp(4f) * (1f - distance)
            card.rotation = if (!dynamicMotionEnabled) {
                0f
            } else {
                // Tilts the card to the arc's tangent at its position, but only when animations
                // are enabled.
                Math.toDegrees(atan2(moveX, centerY).toDouble()).toFloat()
            }
            card.alpha = 1f - distance * 0.4f
            card.setFreeBadgeSide(
                if (abs(position) < 0.001f && index == 2) {
                    if (visualStep == 0) centerBadgeOnLeft else visualStep > 0
                } else {
                    position > 0f
                },
                animate = dynamicMotionEnabled && homeVisible
            )
        }
        // Progress is reported only during a real scroll, not during finish's own moveTo, and
        // never with a single agent.
        if (!isScrolling || isCommittingSelection || agents.size <= 1) return
        val progress = -offset / stride
        // Truncating toward zero picks the step being left. Progress 1.3 gives source step 1,
        // local 0.3 and a target two agents after the selection; -0.4 gives source 0, local 0.4
        // and the previous agent.
        val sourceStep = when (progress < 0f) {
            true -> ceil(progress.toDouble())
            false -> floor(progress.toDouble())
        }.toFloat().roundToInt()
        val sourceAgent = agents[(selectedIndex + sourceStep).mod(agents.size)]
        val localProgress = abs(progress - sourceStep)
        val targetAgent = if (localProgress == 0f) {
            sourceAgent
        } else {
            val direction = if (progress < sourceStep) -1 else 1
            agents[(selectedIndex + sourceStep + direction).mod(agents.size)]
        }
        onScrollProgress?.invoke(sourceAgent, targetAgent, localProgress)
    }

    private fun render() {
        val count = agents.size
        cards.forEachIndexed { index, card ->
            val item = if (count > 0 && (count > 1 || index == 2)) {
                // mod keeps the index in range for negative sums, so the list wraps at both ends.
                agents[(selectedIndex + visualStep + index - 2).mod(count)]
            } else {
                null
            }
            card.visibility = if (item == null) View.INVISIBLE else View.VISIBLE
            if (item != null) bindCard?.invoke(card, item, preview)
            card.isSelected = index == 2 && !isScrolling
            card.setHomeVisible(homeVisible && !isScrolling && index == 2 && item != null)
        }
        positionCards()
    }

    private fun settle(step: Int, source: String) {
        cardExposure.pause()
        // A tap starts a settle without a drag, so the card reset and scroll notification that
        // beginDrag does happen here.
        if (!dragging) {
            cards.forEach {
                it.stopFreeBadgeNudge()
                it.setHomeVisible(false)
                it.isSelected = false
            }
            beginScrollProgress()
        }
        dragging = false
        settlingStep = step
        val target = -step * stride
        // With animations disabled, or the offset already at the target, the step is committed at
        // once.
        if (!motionEnabled() || offset == target) {
            finish(step, source)
            return
        }
        val animator = ValueAnimator.ofFloat(offset, target).apply {
            duration = 260L
            interpolator = DecelerateInterpolator(1.6f)
            addUpdateListener { moveTo(it.animatedValue as Float) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Ignores the end of an animator that was cancelled or replaced, since
                    // stopSettling clears settleAnimation before cancelling.
                    if (settleAnimation !== animation) return
                    settleAnimation = null
                    finish(step, source)
                }
            })
        }
        settleAnimation = animator
        animator.start()
    }

    private fun motionEnabled(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ValueAnimator.areAnimatorsEnabled()
    } else {
        // Before API 26, a zero animator duration scale in global settings means animations are
        // off.
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
    }

    private fun finish(step: Int, source: String) {
        settlingStep = null
        // Moving to the exact target leaves the cards rotated by step. Advancing selectedIndex and
        // resetting offset and visualStep to 0 therefore keeps the same views in place; for
        // example, step 1 from index 4 of 5 agents gives 0.
        moveTo(-step * stride)
        // While this is set, scroll progress and cancelScroll's state callback are suppressed, so
        // onSelect can run, and even rebind, in the middle of a commit.
        isCommittingSelection = true
        val oldSelectedIndex = selectedIndex
        val oldLeftBadge = centerBadgeOnLeft
        val nextCount = agents.size
        if (step != 0) {
            selectedIndex = (selectedIndex + step).mod(nextCount)
            centerBadgeOnLeft = step > 0
        }
        offset = 0f
        visualStep = 0
        val requestedGeneration = generation
        // A null onSelect accepts the change. A false result rolls back only if onSelect did not
        // rebind with new agents or a new selection, which would have bumped generation.
        if (selectedIndex != oldSelectedIndex && onSelect?.invoke(agents[selectedIndex], source, preview) == false &&
            generation == requestedGeneration
        ) {
            selectedIndex = oldSelectedIndex
            centerBadgeOnLeft = oldLeftBadge
            // Restoring the rotated visualStep and offset matches the card order still in place,
            // so settle(0) animates the cards back from where they are.
            visualStep = step
            offset = -step * stride
            isCommittingSelection = false
            settle(0, source)
            return
        }
        isCommittingSelection = false
        isScrolling = false
        render()
        onScrollStateChanged?.invoke(false)
    }

    private fun tapCard(card: WorkAgentCard) {
        // Taps are ignored during a drag or settle. A side card's slot gives the step, so tapping
        // an outer card moves two agents.
        if (scrollInProgress) return
        val step = cards.indexOf(card) - 2
        if (step == 0) onOpenSwitcher?.invoke() else settle(step, source = "carousel_tap")
    }

    private fun stopSettling() {
        settlingStep = null
        val animator = settleAnimation
        settleAnimation = null
        animator?.cancel()
    }

    internal val hasSwipeableAgents: Boolean
        get() = homeVisible && agents.size > 1

    private val scrollInProgress: Boolean
        get() = dragging || settlingStep != null

    private companion object {
        /**
         * Kept in the companion, so once any carousel plays the nudge, no instance plays it again
         * in the process.
         */
        var hasNudged = false
        const val FREE_BADGE_NUDGE_DELAY_MS = 2_000L
    }

    private var homeVisibleSince: Long? = null

    internal fun sampleFreeBadgeNudge(homeUnobscured: Boolean) {
        if (hasNudged) return
        // Any break in visibility restarts the 2-second wait.
        if (!homeUnobscured || !homeVisible || !isShown) {
            homeVisibleSince = null
            return
        }
        val uptime = SystemClock.uptimeMillis()
        val startedAt = homeVisibleSince ?: uptime.also { homeVisibleSince = it }
        // Scrolling or disabled motion delay the nudge without restarting the wait.
        if (uptime - startedAt < FREE_BADGE_NUDGE_DELAY_MS || scrollInProgress || !motionEnabled()) {
            return
        }
        val clipRect = Rect()
        if (!getLocalVisibleRect(clipRect)) return
        val rect = RectF(clipRect)
        // Stops at the first visible card that reports playing the nudge within the visible area.
        val played = cards.any { card ->
            card.visibility == View.VISIBLE && card.playFreeBadgeNudge(rect)
        }
        if (played) hasNudged = true
    }
}
