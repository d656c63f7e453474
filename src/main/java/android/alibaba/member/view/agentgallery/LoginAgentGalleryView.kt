/*
 * An endlessly looping horizontal strip of tilted cards that scrolls by itself, follows horizontal
 * drags and flings, and then eases back to its automatic speed. A pool of card views, sized to the
 * viewport plus a few spares, is recycled. A single pixel offset, divided by the stride, decides
 * which logical position each pooled view shows, and each view is placed with translationX. An
 * infinitely repeating ValueAnimator advances that offset each frame through a four-state machine:
 * auto, dragging, settling and resuming. Playback, avatar animations and caption clocks run only
 * while canPlay() holds, and the attach and visibility callbacks re-check it.
 */
package android.alibaba.member.view.agentgallery

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Animatable
import android.os.SystemClock
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView

import com.galnetra.android.app.R

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import unnamed.AppUtils

class LoginAgentGalleryView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    /**
     * Holds one pooled card's views plus what it was last bound to, which bindVisibleCards
     * compares so it can skip rebinding.
     */
    class CardHolder(
        val root: ViewGroup,
        val image: ImageView,
        val caption: LoopingAgentCaptionView
    ) {
        var card: AgentCardModel? = null
        /**
         * Index into cards of the bound card; it also selects the tilt and the Y offset.
         */
        var poolIndex: Int = 0
        /**
         * Starts at Long.MIN_VALUE, so a fresh holder never matches a real position and is always
         * bound on its first pass.
         */
        var position: Long = Long.MIN_VALUE
    }

    private val cardWidthPx = resources.getDimensionPixelSize(R.dimen.member_agent_card_width).toFloat()
    /**
     * The shadow blur, rounded up, is used as the card root's inner margin so the shadow has room
     * inside the measured card.
     */
    private val shadowInsetPx = kotlin.math.ceil(resources.getDimension(R.dimen.member_agent_card_shadow_blur).toDouble()).toFloat()
    private val shadowBottomPx = kotlin.math.ceil((resources.getDimension(R.dimen.member_agent_card_shadow_blur) + resources.getDimension(R.dimen.member_agent_card_shadow_dy)).toDouble()).toFloat()
    /**
     * Distance between the starting points of neighbouring cards; offset divided by this gives the
     * logical card position.
     */
    private val stridePx = cardWidthPx + AppUtils.dpToPx(CARD_GAP_DP)
    private val initialCardInsetPx = AppUtils.dpToPx(INITIAL_CARD_INSET_DP) - AppUtils.dpToPx(0).toFloat()
    private val cardBounds = RectF()
    private val cardMatrix = Matrix()
    /**
     * Scroll position in pixels. It is a Double so that precision holds as auto scrolling keeps
     * increasing it.
     */
    private var offset = 0.0
    private var contentTop = 0f
    private var contentBottom = 0f
    /**
     * How far cards at negative positions are pushed left while initialSpacingActive is set;
     * recomputed in every onMeasure.
     */
    private var initialPreviousOutsetPx = 0f
    private var initialSpacingActive = true
    /**
     * Shared clock pushed to every caption, so rebound cards resume at the same playback time.
     */
    private var captionPlaybackTimeMs = 0L
    private var playbackActive = true
    private var aggregatedVisible = false
    private val visibleRect = Rect()

    private val cards = ArrayList<AgentCardModel>()
    private val holders = ArrayList<CardHolder>()
    /**
     * Logical position shown by pool slot 0. It equals floor(offset / stride) - 1, and stays -1
     * until the first bind.
     */
    private var firstPosition = -1L
    /**
     * A value of -1 means there is no baseline, so the next tick only records the time.
     */
    private var lastTickTime = -1L

    private var lastTouchX = 0f
    private var downX = 0f
    private var downY = 0f
    private var activePointerId = MotionEvent.INVALID_POINTER_ID
    private var velocityTracker: VelocityTracker? = null
    /**
     * Set once a drag passes the slop horizontally; only then does movement change offset or a
     * fling count.
     */
    private var gestureClaimed = false
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity.toFloat()

    private var state = STATE_AUTO
    /**
     * Scroll speed in px per second; a positive value increases offset, which moves cards left.
     */
    private var offsetVelocity: Float
    private var rampStartV = 0f
    private var rampStartAt = 0L
    private var holdUntil = 0L

    /**
     * The animated values are ignored. The animator only serves as a per-frame callback, and
     * onTick measures real time with uptimeMillis.
     */
    private val tickAnimator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = TICK_DURATION_MS
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { onTick() }
    }

    private var autoScrollEnabled: Boolean
    private var resumeDelayMs: Long
    private val autoSpeedPx: Float

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.LoginAgentGalleryView)
        val autoSpeedDp = typedArray.getFloat(
            R.styleable.LoginAgentGalleryView_galleryAutoSpeed,
            DEFAULT_SPEED_DP_PER_S
        )
        val clipInset = typedArray.getDimensionPixelSize(
            R.styleable.LoginAgentGalleryView_galleryClipInset,
            AppUtils.dpToPx(DEFAULT_CLIP_INSET_DP).toInt()
        )
        autoScrollEnabled = typedArray.getBoolean(R.styleable.LoginAgentGalleryView_galleryAutoScrollEnabled, true)
        resumeDelayMs = typedArray.getInt(
            R.styleable.LoginAgentGalleryView_galleryResumeDelay,
            DEFAULT_RESUME_DELAY_MS
        ).toLong()
        typedArray.recycle()
        // The speed attribute is given in dp per second and converted once here.
        autoSpeedPx = AppUtils.dpToPx(autoSpeedDp)
        offsetVelocity = autoSpeedPx

        // Enables getChildDrawingOrder so cards overlap in a controlled order.
        setChildrenDrawingOrderEnabled(true)
        setPadding(clipInset, 0, clipInset, 0)
        setClipChildren(false)
        setClipToPadding(false)
        // The pool is still empty here, so this only stores the cards and requests a layout; views
        // are made in onMeasure.
        setCards(AgentCardModel.getDefaultCards())
    }

    /**
     * Disabling rewinds everything: offset 0, initial spacing restored, velocity 0 and captions at
     * time 0. updatePlayback then pauses, because canPlay requires autoScrollEnabled.
     */
    fun setAutoScrollEnabled(enabled: Boolean) {
        autoScrollEnabled = enabled
        if (!enabled) {
            state = STATE_AUTO
            offset = 0.0
            initialSpacingActive = true
            offsetVelocity = 0f
            captionPlaybackTimeMs = 0L
            updateCaptions()
            applyOffset()
        }
        updatePlayback()
    }

    /**
     * The comparison is by elements, so passing an equal list does nothing. Otherwise playback
     * pauses until the requested layout reaches onLayout, which calls updatePlayback.
     */
    fun setCards(list: List<AgentCardModel>) {
        if (cards == list) {
            return
        }
        pausePlayback()
        cards.clear()
        cards.addAll(list)
        requestLayout()
    }

    fun setPlaybackActive(active: Boolean) {
        playbackActive = active
        updatePlayback()
    }

    /**
     * Binds the cards for the current offset and positions every pooled view. It then refreshes
     * avatar playback, because a card can have scrolled into or out of view.
     */
    private fun applyOffset() {
        if (holders.isEmpty() || cards.isEmpty()) {
            return
        }
        // Drop the extra initial spacing once the cards have scrolled past it in either direction.
        if (initialSpacingActive) {
            // The shift keeps positions continuous. With stride 160 and inset 32, offset 192 puts
            // card p at p*160 - 192 + 32. After the shift, offset is 160 with no inset, which
            // gives the same place.
            if (offset >= stridePx + initialCardInsetPx) {
                offset -= initialCardInsetPx
                initialSpacingActive = false
            } else if (offset <= -width.toDouble() - stridePx) {
                offset += initialPreviousOutsetPx
                initialSpacingActive = false
            }
        }
        bindVisibleCards(true)

        // fractionalOffset always lies in [0, stride), so the float math stays precise even when
        // offset is large; the result equals p * stride - offset.
        val basePosition = firstPosition + 1
        val fractionalOffset = (offset - basePosition.toDouble() * stridePx).toFloat()
        for (holder in holders) {
            val initialTranslation = if (!initialSpacingActive) {
                0f
            } else if (holder.position >= 0) {
                initialCardInsetPx
            } else {
                -initialPreviousOutsetPx
            }
            // Subtracting the shadow inset lines up the visible card content, not its shadow
            // margin, with the stride.
            holder.root.translationX = (holder.position - basePosition) * stridePx - fractionalOffset - shadowInsetPx +
                initialTranslation
        }
        invalidate()
        updateAvatarPlayback()
    }

    /**
     * Assigns consecutive positions, starting one before the card under the offset, to the pool.
     * Each holder is picked by position modulo the pool size, so a holder keeps its position while
     * it stays in view. Example: with a pool of 10 and firstPosition 7, holders 7, 8, 9, 0 and so
     * on get positions 7 to 16.
     */
    private fun bindVisibleCards(layoutChangedCards: Boolean) {
        if (holders.isEmpty() || cards.isEmpty()) {
            return
        }
        firstPosition = floor(offset / stridePx).toLong() - 1
        for (slot in 0 until holders.size) {
            val position = firstPosition + slot
            val holder = holders[poolIndex(position, holders.size)]
            // Positions wrap onto cards, so with 7 cards, position 9 shows card 2 and position -1
            // shows card 6.
            val index = poolIndex(position, cards.size)
            val card = cards[index]
            if (
                holder.position == position &&
                holder.card == card &&
                holder.poolIndex == index
            ) {
                continue
            }
            // A running animated drawable is stopped before it is replaced; the image is reloaded
            // only when the resource differs.
            if (holder.card?.imageRes != card.imageRes) {
                (holder.image.drawable as? Animatable)?.stop()
                holder.image.setImageResource(card.imageRes)
            }
            if (holder.card?.caption != card.caption) {
                holder.caption.setText(card.caption)
            }
            holder.card = card
            holder.position = position
            holder.poolIndex = index
            // Tilt depends on the card index, so a card always has the same rotation, matching the
            // per-card bounds computed in onMeasure.
            holder.root.rotation = TILTS_DEG[index % TILTS_DEG.size]
            holder.caption.setPlaybackTime(captionPlaybackTimeMs)
            // A rebound card can change height, so applyOffset remeasures it. onMeasure passes
            // false because it measures every holder afterwards.
            if (layoutChangedCards) {
                measureCard(holder)
                layoutCard(holder)
            }
        }
    }

    // Wraps a (possibly negative) position into the range [0, size).
    private fun poolIndex(position: Long, size: Int): Int {
        val count = size.toLong()
        return (((position % count) + count) % count).toInt()
    }

    /**
     * Keeps enough views to cover the width plus BUFFER_CARD_COUNT spares. For example, 1080 px
     * with stride 160 gives ceil(6.75) + 3 = 10. With no cards or no width the target is 0, so
     * every view is removed.
     */
    private fun ensureCardPool(viewportWidth: Int) {
        val target = if (cards.isEmpty() || viewportWidth <= 0) {
            0
        } else {
            kotlin.math.ceil((viewportWidth / stridePx).toDouble()).toInt() + BUFFER_CARD_COUNT
        }
        while (holders.size > target) {
            val holder = holders.removeAt(holders.lastIndex)
            (holder.image.drawable as? Animatable)?.stop()
            removeView(holder.root)
        }
        if (holders.size == target) {
            return
        }
        val inflater = LayoutInflater.from(context)
        while (holders.size < target) {
            holders.add(createCard(inflater))
        }
    }

    /**
     * The margins keep room around the content for the shadow on the sides, the top and the offset
     * bottom.
     */
    private fun createCard(inflater: LayoutInflater): CardHolder {
        val root = inflater.inflate(R.layout.layout_item_login_agent_card, this, false) as ViewGroup
        val content = root.findViewById<ViewGroup>(R.id.agent_card_content)
        val params = content.layoutParams as MarginLayoutParams
        params.marginStart = shadowInsetPx.toInt()
        params.marginEnd = shadowInsetPx.toInt()
        params.topMargin = shadowInsetPx.toInt()
        params.bottomMargin = shadowBottomPx.toInt()
        val image = root.findViewById<ImageView>(R.id.agent_card_image)
        val caption = root.findViewById<LoopingAgentCaptionView>(R.id.agent_card_caption)
        addView(root)
        return CardHolder(root, image, caption)
    }

    /**
     * Sizes the pool, binds it and measures every card. It then rotates every card's box to find
     * the vertical extent of the tilted strip, and sizes the view to fit that extent.
     */
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = resolveSize(suggestedMinimumWidth, widthMeasureSpec)
        ensureCardPool(width)
        bindVisibleCards(false)
        var maxCardHeight = 0
        for (holder in holders) {
            measureCard(holder)
            maxCardHeight = max(maxCardHeight, holder.root.measuredHeight)
        }
        contentTop = 0f
        contentBottom = 0f
        initialPreviousOutsetPx = 0f
        val pivotX = shadowInsetPx + cardWidthPx / 2f
        // Same pivot formula as measureCard, so the rotation computed here matches the one drawn.
        val pivotY = (shadowInsetPx + maxCardHeight - shadowBottomPx) / 2f
        // Measure the rotated bounds of every card to find the vertical extent and the leftward outset.
        for (index in cards.indices) {
            cardBounds.set(0f, 0f, cardWidthPx + shadowInsetPx * 2f, maxCardHeight.toFloat())
            cardMatrix.setRotate(TILTS_DEG[index % TILTS_DEG.size], pivotX, pivotY)
            cardMatrix.mapRect(cardBounds)
            // The extra 1 px is added to how far this tilted card's right edge overhangs its
            // stride slot; the largest such overhang becomes the leftward shift for negative
            // positions.
            initialPreviousOutsetPx = max(initialPreviousOutsetPx, cardBounds.right - shadowInsetPx - stridePx + 1f)
            val translationY = AppUtils.dpToPx(Y_OFFSETS_DP[index % Y_OFFSETS_DP.size])
            contentTop = min(contentTop, cardBounds.top + translationY)
            contentBottom = max(contentBottom, cardBounds.bottom + translationY)
        }

        // The height is the larger of DEFAULT_HEIGHT_DP and the rotated content extent plus 2 dp,
        // rounded up and then resolved against the spec.
        val height = resolveSize(
            kotlin.math.ceil(
                max(
                    AppUtils.dpToPx(DEFAULT_HEIGHT_DP),
                    contentBottom - contentTop + AppUtils.dpToPx(2)
                ).toDouble()
            ).toFloat().toInt(),
            heightMeasureSpec
        )
        setMeasuredDimension(width, height)
    }

    /**
     * The width is exactly the card plus both shadow insets; the height is left unspecified so the
     * content decides it.
     */
    private fun measureCard(holder: CardHolder) {
        val root = holder.root
        root.measure(
            MeasureSpec.makeMeasureSpec(
                (cardWidthPx + shadowInsetPx * 2f).roundToInt(),
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        root.pivotX = shadowInsetPx + cardWidthPx / 2f
        // Centres the pivot on the content area. (h + inset - bottom) / 2 equals inset + (h -
        // inset - bottom) / 2.
        root.pivotY = (root.measuredHeight.toFloat() + shadowInsetPx - shadowBottomPx) / 2f
    }

    /**
     * Every card is laid out at x 0; horizontal placement comes entirely from translationX in
     * applyOffset.
     */
    public override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        for (holder in holders) {
            layoutCard(holder)
        }
        applyOffset()
        updatePlayback()
    }

    /**
     * Centres the strip's rotated extent vertically. Subtracting contentTop, which is 0 or less,
     * moves the top rotated corner inside the view; then the card's own Y offset is added.
     */
    private fun layoutCard(holder: CardHolder) {
        val root = holder.root
        val yOffset = AppUtils.dpToPx(Y_OFFSETS_DP[holder.poolIndex % Y_OFFSETS_DP.size])
        val top = ((height - (contentBottom - contentTop)) / 2 - contentTop + yOffset).roundToInt()
        root.layout(0, top, root.measuredWidth, top + root.measuredHeight)
    }

    // Draws cards in reverse pool order, starting from the first visible position.
    public override fun getChildDrawingOrder(childCount: Int, drawingPosition: Int): Int {
        return (poolIndex(firstPosition, childCount) + childCount - 1 - drawingPosition) % childCount
    }

    /**
     * Touch is ignored while auto scrolling is disabled. Otherwise every event is consumed, so the
     * view receives the whole gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!autoScrollEnabled) {
            return false
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                activePointerId = event.getPointerId(0)
                lastTouchX = event.x
                downX = event.x
                downY = event.y
                gestureClaimed = false
                velocityTracker = VelocityTracker.obtain()
                velocityTracker?.addMovement(event)
                // Entering the dragging state stops onTick from moving offset, so a touch freezes
                // the strip.
                state = STATE_DRAGGING
                startTickIfNeeded()
            }

            MotionEvent.ACTION_MOVE -> {
                val pointerIndex = event.findPointerIndex(activePointerId)
                if (pointerIndex < 0) {
                    return true
                }
                val x = event.getX(pointerIndex)
                velocityTracker?.addMovement(event)
                // The gesture is claimed only when horizontal travel passes the slop and exceeds
                // vertical travel; parents may keep vertical scrolls until then.
                if (
                    !gestureClaimed &&
                    abs(x - downX) > touchSlop &&
                    abs(x - downX) > abs(event.getY(pointerIndex) - downY)
                ) {
                    gestureClaimed = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (gestureClaimed) {
                    offset -= (x - lastTouchX).toDouble()
                    applyOffset()
                }
                // The last X is updated even before the claim, so the slop distance is not applied
                // as a jump.
                lastTouchX = x
            }

            MotionEvent.ACTION_POINTER_UP -> {
                val pointerIndex = event.actionIndex
                if (event.getPointerId(pointerIndex) == activePointerId) {
                    val newIndex = if (pointerIndex == 0) 1 else 0
                    activePointerId = event.getPointerId(newIndex)
                    lastTouchX = event.getX(newIndex)
                }
            }

            // A claimed, fast release hands its velocity, negated to match offset's direction, to
            // settling. Anything else holds still for resumeDelayMs and then ramps up.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                var velocityX = 0f
                velocityTracker?.let { tracker ->
                    tracker.computeCurrentVelocity(VELOCITY_UNIT_SECOND)
                    velocityX = tracker.xVelocity
                    tracker.recycle()
                    velocityTracker = null
                }
                val now = SystemClock.uptimeMillis()
                if (gestureClaimed && abs(velocityX) > minFlingVelocity) {
                    state = STATE_SETTLING
                    offsetVelocity = -velocityX
                } else {
                    beginRamp(now, resumeDelayMs)
                }
                startTickIfNeeded()
            }

            else -> Unit
        }
        return true
    }

    /**
     * lastTickTime is reset so the first dt is measured from the start, not from a stale time.
     */
    private fun startTickIfNeeded() {
        if (canPlay() && holders.isNotEmpty() && !tickAnimator.isStarted) {
            lastTickTime = SystemClock.uptimeMillis()
            tickAnimator.start()
        }
    }

    private fun pausePlayback() {
        stopTick()
        for (holder in holders) {
            (holder.image.drawable as? Animatable)?.stop()
        }
        velocityTracker?.recycle()
        velocityTracker = null
        activePointerId = MotionEvent.INVALID_POINTER_ID
        // If paused mid-drag, the view schedules a ramp so it does not stay in the dragging state
        // once playback resumes.
        if (state == STATE_DRAGGING) {
            beginRamp(SystemClock.uptimeMillis(), resumeDelayMs)
        }
    }

    /**
     * With a hold, the velocity is 0 until holdUntil and the ramp starts from 0. With holdMs 0,
     * the ramp starts from the current velocity right away.
     */
    private fun beginRamp(now: Long, holdMs: Long) {
        state = STATE_RESUMING
        holdUntil = now + holdMs
        rampStartAt = holdUntil
        rampStartV = if (holdMs > 0L) 0f else offsetVelocity
        if (holdMs > 0L) {
            offsetVelocity = 0f
        }
    }

    private fun canPlay(): Boolean {
        return playbackActive &&
            autoScrollEnabled &&
            isAttachedToWindow &&
            aggregatedVisible &&
            windowVisibility == VISIBLE &&
            isShown
    }

    private fun onTick() {
        if (!canPlay()) {
            return
        }
        val now = SystemClock.uptimeMillis()
        val last = lastTickTime
        if (last < 0L) {
            lastTickTime = now
            return
        }
        val deltaMs = (now - last).coerceAtLeast(0L)
        // dt is capped at 0.05 s so a stall cannot jump the strip. At 120 px/s, a 200 ms gap moves
        // 6 px instead of 24, while captions still advance by the full 200 ms.
        val dt = (deltaMs / 1000f).coerceAtMost(MAX_DT_SECOND)
        lastTickTime = now
        captionPlaybackTimeMs += deltaMs
        updateCaptions()
        when (state) {
            STATE_DRAGGING -> return

            STATE_SETTLING -> {
                // Exponential decay with a 0.35 s time constant. At dt 0.016 the factor is about
                // 0.955. Once the speed is within the auto speed, it ramps from there.
                offsetVelocity *= Math.exp((-dt / SETTLE_TAU_SECOND).toDouble()).toFloat()
                if (abs(offsetVelocity) <= autoSpeedPx) {
                    beginRamp(now, 0L)
                }
            }

            STATE_RESUMING -> if (now < holdUntil) {
                offsetVelocity = 0f
            } else {
                // Example: 250 ms into the 500 ms ramp, progress is 0.5 and eased is 0.5; at 125
                // ms, progress is 0.25 and eased is 0.15625.
                val progress = ((now - rampStartAt).toFloat() / RAMP_DURATION_MS).coerceIn(0f, 1f)
                // Smoothstep easing from the start velocity to the auto-scroll speed.
                val eased = progress * progress * (3f - 2f * progress)
                offsetVelocity = rampStartV + (autoSpeedPx - rampStartV) * eased
                if (progress >= 1f) {
                    state = STATE_AUTO
                    offsetVelocity = autoSpeedPx
                }
            }

            STATE_AUTO -> offsetVelocity = autoSpeedPx
        }

        offset += (offsetVelocity * dt).toDouble()
        applyOffset()
    }

    private fun stopTick() {
        if (tickAnimator.isStarted) {
            tickAnimator.cancel()
        }
        lastTickTime = -1L
    }

    private fun updateCaptions() {
        for (holder in holders) {
            holder.caption.setPlaybackTime(captionPlaybackTimeMs)
        }
    }

    private fun updatePlayback() {
        if (canPlay()) {
            startTickIfNeeded()
            updateAvatarPlayback()
        } else {
            pausePlayback()
        }
    }

    /**
     * Animated avatars run only while playback is allowed and their image is at least partly on
     * screen.
     */
    private fun updateAvatarPlayback() {
        val active = canPlay()
        for (holder in holders) {
            val drawable = holder.image.drawable as? Animatable ?: continue
            val visible = active && holder.image.getGlobalVisibleRect(visibleRect)
            if (visible && !drawable.isRunning) {
                drawable.start()
            } else if (!visible && drawable.isRunning) {
                drawable.stop()
            }
        }
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        aggregatedVisible = isVisible
        updatePlayback()
    }

    public override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        updatePlayback()
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updatePlayback()
    }

    /**
     * Playback is paused before the detach so the animator and the drawables stop while the view
     * is still attached.
     */
    public override fun onDetachedFromWindow() {
        pausePlayback()
        super.onDetachedFromWindow()
    }

    companion object {
        private const val DEFAULT_HEIGHT_DP = 229f
        private const val INITIAL_CARD_INSET_DP = 32f
        private const val DEFAULT_CLIP_INSET_DP = 24f
        private const val DEFAULT_SPEED_DP_PER_S = 40f
        private const val DEFAULT_RESUME_DELAY_MS = 900
        private const val BUFFER_CARD_COUNT = 3
        private const val TICK_DURATION_MS = 1_000L
        private const val MAX_DT_SECOND = 0.05f
        private const val SETTLE_TAU_SECOND = 0.35f
        private const val RAMP_DURATION_MS = 500L
        private const val VELOCITY_UNIT_SECOND = 1_000
        private const val CARD_GAP_DP = 6f
        private const val STATE_AUTO = 0
        private const val STATE_DRAGGING = 1
        private const val STATE_SETTLING = 2
        private const val STATE_RESUMING = 3

        /**
         * Both tables are indexed by card index modulo 7, so each card keeps its own tilt and
         * vertical offset.
         */
        private val TILTS_DEG = floatArrayOf(5.2f, -11.5f, 5.2f, -4f, 4.6f, -11.5f, -2.3f)
        private val Y_OFFSETS_DP = floatArrayOf(4f, -12f, 0f, 8f, -8f, -12f, 9f)
    }
}
