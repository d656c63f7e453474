/*
 * Draws an agent card: a rounded, outlined panel over a cached blurred shadow, around an inflated
 * plate with the avatar and name, plus an optional free badge painted over the children. The plate
 * is tinted from the avatar drawable, or from a per-agent color, on each pre-draw of the avatar
 * until the drawable changes. When media is bound, a hidden poster and an intro video are layered
 * into the plate. Once a media key has shown a first frame or failed, later bindings skip its
 * video and go to the still avatar, with a guest image forced after a timeout. Callers bind with
 * beginAvatarBinding and then drive home visibility, badge visibility and badge side; attach and
 * detach register the listener and stop the video.
 */
package com.galnetra.work.home.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import com.galnetra.android.image.RoundImageView
import com.galnetra.work.home.util.AccioWorkAvatarLoader
import com.galnetra.work.runtime.vo.AgentVO
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import unnamed.AccioWorkAgentAvatarPresentation
import unnamed.BitmapColorExtractor
import unnamed.ModelFreeBadge
import unnamed.WorkStringUtils

class WorkAgentCard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Equality over all six fields lets beginAvatarBinding tell a real change from a repeat bind;
     * two binds of the same agent with identical flags compare equal and skip the reset.
     */
    data class AvatarIdentity(
        val id: String?,
        val url: String?,
        val avatar: String?,
        val type: String?,
        val isGuest: Boolean,
        val usesGeneratedAvatarBackground: Boolean
    )

    private val density = resources.displayMetrics.density
    private val cornerRadiusPx = 12 * density
    private val plateView: FrameLayout
    val avatarView: RoundImageView
    private val nameView: TextView
    private val plateBackground = GradientDrawable()

    private val freeTag = ModelFreeBadge(context)
    internal var freeBadgeVisible = false
    private var badgeOnLeft = false
    private var badgeSideInitialized = false
    /**
     * Side the badge is drawn on right now; during a side fade it lags behind badgeOnLeft, which
     * is the target side, and dispatchDraw reads only this one.
     */
    private var displayedBadgeOnLeft = false
    private var badgeFade: ValueAnimator? = null
    /**
     * Current nudge angle; dispatchDraw flips its sign when the badge sits on the left.
     */
    private var badgeRotation = 0f
    /**
     * Multiplies the badge alpha in dispatchDraw and drops below 1 only while a side fade runs.
     */
    private var badgeOpacity = 1f

    private var badgeNudge: ValueAnimator? = null

    private val shadowDxPx = SHADOW_DX_DP * density
    private val shadowDyPx = SHADOW_DY_DP * density
    private val shadowBlurPx = SHADOW_BLUR_DP * density
    /**
     * Each shadow inset is the blur radius plus the offset when the shadow is cast toward that
     * side. At density 2 the shadow is offset 4 px right and 8 px down with a 40 px blur, so the
     * insets are left 40, top 40, right 44 and bottom 48.
     */
    private val shadowBitmapOverflow = ceil(shadowBlurPx).toInt()
    private val shadowLeftPadding = ceil(shadowBlurPx + max(-shadowDxPx, 0f)).toInt()
    private val shadowTopPadding = ceil(shadowBlurPx + max(-shadowDyPx, 0f)).toInt()
    private val shadowRightPadding = ceil(shadowBlurPx + max(shadowDxPx, 0f)).toInt()
    private val shadowBottomPadding = ceil(shadowBlurPx + max(shadowDyPx, 0f)).toInt()
    /**
     * Content padding is added inside the shadow insets; at density 2 the total padding comes to
     * 52, 52, 56 and 84 px.
     */
    private val contentPadH = (6 * density).toInt()
    private val contentPadTop = (6 * density).toInt()
    private val contentPadBottom = (18 * density).toInt()
    private val cardRect = RectF()
    private val shadowBitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var shadowColor = SHADOW_COLOR
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f
    }

    private var avatarIdentity: AvatarIdentity? = null
    /**
     * Drawable the plate color was last taken from; syncPlateFromAvatar skips all work while the
     * avatar still shows this same instance.
     */
    private var lastExtractedDrawable: Drawable? = null
    /**
     * Set only around the internal super.setPadding call, so the setPadding override lets that one
     * call through.
     */
    private var applyingShadowPadding = false

    private var mediaPresentation: AccioWorkAgentAvatarPresentation? = null
    private var videoView: WorkAgentAvatarVideoView? = null
    private var posterView: RoundImageView? = null
    /**
     * True when the card should leave the video for the still avatar; StaticImageOnPreDraw reads
     * it, and showStaticImageIfReady does nothing while it is false.
     */
    internal var wantsStaticImage = false
    /**
     * Mirrors setHomeVisible; a video is only prepared while this is true.
     */
    private var isHomeVisibleForVideo = false

    /**
     * Runs before every frame of the avatar's window, so the plate color follows any new avatar
     * drawable; the identity check in syncPlateFromAvatar keeps repeat frames cheap.
     */
    private val extractOnPreDraw = ViewTreeObserver.OnPreDrawListener {
        syncPlateFromAvatar()
        true
    }

    /**
     * Called at init and on configuration change; both colors are part of ShadowKey, so a color
     * change yields a fresh shadow bitmap rather than a stale cached one.
     */
    private fun applyChromeColors() {
        fillPaint.color = ContextCompat.getColor(context, R.color.work_agent_card_bg)
        shadowColor = ContextCompat.getColor(context, R.color.work_agent_card_shadow)
        strokePaint.color = ContextCompat.getColor(context, R.color.work_outline_device_divider)
        invalidate()
    }

    private fun applyContentAndShadowPadding() {
        applyingShadowPadding = true
        super.setPadding(
            shadowLeftPadding + contentPadH,
            shadowTopPadding + contentPadTop,
            shadowRightPadding + contentPadH,
            shadowBottomPadding + contentPadBottom
        )
        applyingShadowPadding = false
    }

    init {
        // attachToRoot true adds the layout's views as children of this card, which the
        // findViewById calls below rely on.
        LayoutInflater.from(context).inflate(R.layout.work_view_agent_card, this, true)
        // Without this a ViewGroup skips onDraw, and the shadow, fill and outline would never be
        // painted.
        setWillNotDraw(false)
        clipChildren = true
        clipToPadding = true
        elevation = 0f
        background = null
        // Padding must be in place before layout so the children stay clear of the shadow area.
        applyContentAndShadowPadding()
        plateView = findViewById(R.id.agent_card_plate)
        avatarView = findViewById(R.id.agent_card_avatar)
        nameView = findViewById(R.id.agent_card_name)
        setPlateColor(Color.TRANSPARENT)
        applyChromeColors()
    }

    /**
     * Tears down the previous video and poster before installing the new media, so the plate never
     * holds two posters or two videos. Null media leaves only the avatar.
     */
    private fun configureMedia(media: AccioWorkAgentAvatarPresentation?) {
        stopVideo()
        posterView?.let { plateView.removeView(it) }
        posterView = null
        mediaPresentation = media
        wantsStaticImage = false
        if (media == null) return

        media.media.headerFileUrl?.let { cover ->
            val image = RoundImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setRadius(0f)
                setDefaultImage(0)
                setEmptyImage(0)
                setBrokenImage(0)
                setImageDrawable(null)
                visibility = View.GONE
                load(cover)
            }
            plateView.addView(
                image,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            )
            posterView = image
            // Registered on the poster's tree observer; it removes itself once the poster has a
            // drawable.
            image.viewTreeObserver.addOnPreDrawListener(StaticImageOnPreDraw(image, this))
        }

        // The video for this key already played once: go straight to the still image.
        if (synchronized(playbackKeys) { media.cacheKey in playbackKeys }) {
            wantsStaticImage = true
            showStaticImageIfReady()
            // After 2000 ms the guest fallback is forced only if the same media is still bound and
            // the still image is still wanted, so a rebind in the meantime cancels it.
            postDelayed({
                if (mediaPresentation?.cacheKey == media.cacheKey && wantsStaticImage) {
                    showStaticImageIfReady(forceFallback = true)
                }
            }, VIDEO_FALLBACK_DELAY_MS.toLong())
            return
        }

        prepareVideoIfNeeded()
    }

    /**
     * A BitmapDrawable hands back its own bitmap, which callers must not recycle. Any other
     * drawable is rasterized at its intrinsic size capped by the avatar view size, with 512 px
     * used where either is unknown; a vector with intrinsic 1024×1024 in a 300×300 view gives a
     * 300×300 bitmap.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap? {
        if (drawable is BitmapDrawable) {
            return drawable.bitmap?.takeIf { !it.isRecycled }
        }

        val sourceWidth = avatarView.width.takeIf { it > 0 } ?: 512
        val sourceHeight = avatarView.height.takeIf { it > 0 } ?: 512
        val intrinsicWidth = drawable.intrinsicWidth.takeIf { it > 0 } ?: sourceWidth
        val intrinsicHeight = drawable.intrinsicHeight.takeIf { it > 0 } ?: sourceHeight
        val width = min(intrinsicWidth, sourceWidth)
        val height = min(intrinsicHeight, sourceHeight)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Bounds are saved and restored so rasterizing does not change how the avatar view draws
        // the same drawable.
        val oldBounds = drawable.copyBounds()
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        drawable.bounds = oldBounds
        return bitmap
    }

    /**
     * Starts the video only when media is bound, the home screen is visible, the card is attached,
     * no video exists yet and the key has neither played nor failed. If any condition is missing
     * it returns, and a later call from onAttachedToWindow or setHomeVisible can try again.
     */
    private fun prepareVideoIfNeeded() {
        val media = mediaPresentation ?: return
        if (!isHomeVisibleForVideo || !isAttachedToWindow() || videoView != null) return
        if (synchronized(playbackKeys) { media.cacheKey in playbackKeys }) return

        wantsStaticImage = false
        // Nearly transparent until the first frame is rendered.
        val video = WorkAgentAvatarVideoView(context).apply { alpha = 0.01f }
        videoView = video
        plateView.addView(
            video,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        // Captured so each callback can ignore events from a video whose media has since been
        // replaced.
        val cacheKey = media.cacheKey

        // The key counts as played at its first visible frame, so a video that is hidden after
        // that point is not started again in this process.
        video.onFirstFrame = setOnFirstFrame@{
            if (mediaPresentation?.cacheKey != cacheKey || !isHomeVisibleForVideo) return@setOnFirstFrame
            video.alpha = 1f
            synchronized(playbackKeys) { playbackKeys += cacheKey }
        }
        // On finish the still image is requested at once. After 2000 ms the guest fallback is
        // forced only if this video is still the current one, meaning nothing has stopped it in
        // between.
        video.onFinished = {
            if (mediaPresentation?.cacheKey == cacheKey) {
                wantsStaticImage = true
                showStaticImageIfReady()
                postDelayed({
                    if (videoView === video) showStaticImageIfReady(forceFallback = true)
                }, VIDEO_FALLBACK_DELAY_MS.toLong())
            }
        }
        // A failure also marks the key as played, so prepareVideoIfNeeded skips that video from
        // then on, and the still or guest image is forced immediately.
        video.onFailure = setOnFailure@{
            if (mediaPresentation?.cacheKey != cacheKey) return@setOnFailure
            synchronized(playbackKeys) { playbackKeys += cacheKey }
            wantsStaticImage = true
            showStaticImageIfReady(forceFallback = true)
        }
        video.prepare(media.media.fileUrl)
    }

    fun setAgentName(name: CharSequence) {
        nameView.text = name
    }

    /**
     * rebuildLabel runs on every call, so a changed label text still triggers a redraw when
     * visibility is unchanged. Hiding also stops any nudge and snaps the fade back to full
     * opacity.
     */
    fun setFreeBadgeVisible(visible: Boolean) {
        val textChanged = freeTag.rebuildLabel()
        if (freeBadgeVisible == visible && !textChanged) return
        freeBadgeVisible = visible
        if (!visible) {
            stopFreeBadgeNudge()
            resetBadgeFade()
        }
        invalidate()
    }

    /**
     * The first call after init, or after a new agent id, snaps the badge to its side without
     * animating, as do calls while the badge is hidden or the card is detached. An animated change
     * starts from the current opacity, so a fade interrupted midway continues from where it was.
     */
    fun setFreeBadgeSide(left: Boolean, animate: Boolean) {
        val wasInitialized = badgeSideInitialized
        if (wasInitialized && badgeOnLeft == left) return
        val shouldAnimate = animate && freeBadgeVisible && wasInitialized && isAttachedToWindow
        badgeSideInitialized = true
        badgeOnLeft = left
        badgeFade?.cancel()
        badgeFade = null
        if (!shouldAnimate) {
            resetBadgeFade()
            return
        }
        stopFreeBadgeNudge()
        val startOpacity = badgeOpacity
        val startOnLeft = displayedBadgeOnLeft
        badgeFade = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 240L
            interpolator = LinearInterpolator()
            // Fade out on the old side, then fade in on the new one.
            addUpdateListener {
                val progress = it.animatedValue as Float
                // Of the 240 ms, the first 100 ms fade out and the last 140 ms fade in. At
                // progress 0.2 the opacity is 0.52 times the start value on the old side; at 0.7
                // it is about 0.49 on the new side.
                if (progress < 0.41666666f) {
                    displayedBadgeOnLeft = startOnLeft
                    badgeOpacity = startOpacity * (1f - progress / 0.41666666f)
                } else {
                    displayedBadgeOnLeft = left
                    badgeOpacity = (progress - 0.41666666f) / 0.5833334f
                }
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Clears the field only if no newer fade has replaced this one.
                    if (badgeFade === animation) badgeFade = null
                }
            })
            start()
        }
    }

    /**
     * Shows the badge at full opacity on its target side, with no fade running.
     */
    private fun resetBadgeFade() {
        badgeFade?.cancel()
        badgeFade = null
        displayedBadgeOnLeft = badgeOnLeft
        badgeOpacity = 1f
        invalidate()
    }

    /**
     * The card area without shadow insets goes through the view's transform matrix (scale,
     * rotation and translation about the pivot) and is then shifted by left and top into parent
     * coordinates.
     */
    internal fun exposureBoundsInParent(): RectF {
        return RectF(
            shadowLeftPadding.toFloat(),
            shadowTopPadding.toFloat(),
            (width - shadowRightPadding).toFloat(),
            (height - shadowBottomPadding).toFloat()
        ).also { bounds ->
            matrix.mapRect(bounds)
            bounds.offset(left.toFloat(), top.toFloat())
        }
    }

    val topShadowInset: Int
        get() = shadowTopPadding

    /**
     * The card is 148 dp plus the shadow insets; at density 2 that is 296 + 40 + 44 = 380 px wide
     * and 296 + 40 + 48 = 384 px tall.
     */
    val outerWidth: Int
        get() = (148 * density).toInt() + shadowLeftPadding + shadowRightPadding

    val outerHeight: Int
        get() = (148 * density).toInt() + shadowTopPadding + shadowBottomPadding

    /**
     * Media is reconfigured whenever it differs, whatever the identity check decides. Returns true
     * only when the avatar identity changed; the plate is then cleared to transparent and the
     * extraction cache reset, so the next pre-draw recolors it. A new agent id also makes the next
     * setFreeBadgeSide snap without animating.
     */
    internal fun beginAvatarBinding(
        agent: AgentVO,
        isGuest: Boolean,
        usesGeneratedAvatarBackground: Boolean,
        media: AccioWorkAgentAvatarPresentation?
    ): Boolean {
        val next = AvatarIdentity(
            id = agent.id,
            url = agent.avatarUrl,
            avatar = agent.avatar,
            type = agent.agentType,
            isGuest = isGuest,
            usesGeneratedAvatarBackground = usesGeneratedAvatarBackground
        )
        if (mediaPresentation != media) configureMedia(media)
        if (avatarIdentity == next) return false
        if (avatarIdentity?.id != next.id) badgeSideInitialized = false
        avatarIdentity = next
        lastExtractedDrawable = null
        setPlateColor(Color.TRANSPARENT)
        return true
    }

    /**
     * One GradientDrawable is reused across calls; clipping to its outline keeps the avatar,
     * poster and video inside the plate's 8 dp rounded corners.
     */
    fun setPlateColor(@ColorInt color: Int) {
        val radius = 8 * density
        plateBackground.setColor(color)
        plateBackground.cornerRadius = radius
        if (plateView.background !== plateBackground) {
            plateView.background = plateBackground
        }
        plateView.clipToOutline = true
    }

    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The pivot is the center of the card area without the shadow, so scaling or rotating the
        // card stays centered on what is visible. At density 2 and width 380 the x pivot is (40 +
        // 380 − 44) / 2 = 188.
        pivotX = (shadowLeftPadding + w - shadowRightPadding) / 2f
        pivotY = (shadowTopPadding + h - shadowBottomPadding) / 2f
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Paired with the removal in onDetachedFromWindow; the sync right after covers a drawable
        // that was already present before the first pre-draw.
        avatarView.viewTreeObserver.addOnPreDrawListener(extractOnPreDraw)
        syncPlateFromAvatar()
        prepareVideoIfNeeded()
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyChromeColors()
    }

    public override fun onDetachedFromWindow() {
        // Detaching counts as hidden, which stops a running video and forces the still or guest
        // image.
        setHomeVisible(false)
        stopFreeBadgeNudge()
        resetBadgeFade()
        avatarView.viewTreeObserver.removeOnPreDrawListener(extractOnPreDraw)
        super.onDetachedFromWindow()
    }

    // Outside callers never change the padding; it always keeps the shadow insets.
    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        if (applyingShadowPadding) {
            super.setPadding(left, top, right, bottom)
            return
        }
        applyContentAndShadowPadding()
    }

    /**
     * Drawn after the children so the badge sits on top of the plate. It is anchored 14.1 dp above
     * the card top and 20.3 dp beyond its left or right edge.
     */
    public override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (!freeBadgeVisible) return
        val y = shadowTopPadding - BADGE_OVERFLOW_PADDING_DP * density
        val leftX = shadowLeftPadding - BADGE_OUTSET_DP * density
        val rightX = width - shadowRightPadding + BADGE_OUTSET_DP * density
        val drawOnLeft = displayedBadgeOnLeft
        freeTag.drawBadge(
            canvas, if (drawOnLeft) leftX else rightX,
            y, density, drawOnLeft, badgeOpacity, if (drawOnLeft) -badgeRotation else badgeRotation
        )
    }

    /**
     * cardRect has to be set here before shadowBitmap(), which draws this same rectangle into the
     * cached bitmap.
     */
    public override fun onDraw(canvas: Canvas) {
        cardRect.set(
            shadowLeftPadding.toFloat(),
            shadowTopPadding.toFloat(),
            (width - shadowRightPadding).toFloat(),
            (height - shadowBottomPadding).toFloat()
        )
        if (cardRect.width() > 0f && cardRect.height() > 0f) {
            shadowBitmap()?.let {
                // The bitmap was drawn translated by the overflow, so drawing it at minus the
                // overflow lines its content up with the view.
                canvas.drawBitmap(
                    it,
                    -shadowBitmapOverflow.toFloat(),
                    -shadowBitmapOverflow.toFloat(),
                    shadowBitmapPaint
                )
            }
            canvas.drawRoundRect(cardRect, cornerRadiusPx, cornerRadiusPx, fillPaint)
            // Insetting by half of the 1 px stroke keeps the whole outline inside the fill.
            // cardRect is reset at the start of every onDraw, so the inset never builds up.
            val inset = strokePaint.strokeWidth / 2f
            cardRect.inset(inset, inset)
            canvas.drawRoundRect(cardRect, cornerRadiusPx - inset, cornerRadiusPx - inset, strokePaint)
        }
        super.onDraw(canvas)
    }

    // The blurred shadow is rendered once per size, density and colors and shared between cards.
    private fun shadowBitmap(): Bitmap? {
        if (width <= 0 || height <= 0) return null
        val key = ShadowKey(
            width = width,
            height = height,
            densityDpi = resources.displayMetrics.densityDpi,
            fillColor = fillPaint.color,
            shadowColor = shadowColor
        )
        // Lookup and creation share one lock on the cache; a hit returns a bitmap that any card
        // with the same key may have built.
        synchronized(shadowBitmapCache) {
            shadowBitmapCache.get(key)?.let { return it }
            // Larger than the view by the overflow on every side, so the blur has room to spread.
            val bitmap = Bitmap.createBitmap(
                width + shadowBitmapOverflow * 2,
                height + shadowBitmapOverflow * 2,
                Bitmap.Config.ARGB_8888
            ).apply {
                density = resources.displayMetrics.densityDpi
            }
            Canvas(bitmap).apply {
                translate(shadowBitmapOverflow.toFloat(), shadowBitmapOverflow.toFloat())
                val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = fillPaint.color
                    setShadowLayer(shadowBlurPx, shadowDxPx, shadowDyPx, shadowColor)
                }
                drawRoundRect(cardRect, cornerRadiusPx, cornerRadiusPx, shadowPaint)
            }
            shadowBitmapCache.put(key, bitmap)
            return bitmap
        }
    }

    /**
     * Size, density and both colors together decide how a shadow bitmap looks, so equal keys can
     * share one.
     */
    data class ShadowKey(
        val width: Int,
        val height: Int,
        val densityDpi: Int,
        val fillColor: Int,
        val shadowColor: Int
    )

    /**
     * LruCache counts entries by default, so it keeps at most four shadow bitmaps.
     */
    private class ShadowBitmapCache(maxEntries: Int) : LruCache<ShadowKey, Bitmap>(maxEntries)

    /**
     * Showing prepares the video if the other conditions allow it. Hiding acts only when a video
     * exists: the video is removed and the guest fallback is forced if the avatar has no drawable
     * yet.
     */
    fun setHomeVisible(visible: Boolean) {
        isHomeVisibleForVideo = visible
        if (visible) prepareVideoIfNeeded()
        else if (videoView != null) {
            wantsStaticImage = true
            stopVideo()
            showStaticImageIfReady(forceFallback = true)
        }
    }

    /**
     * Does nothing unless a still image is wanted and media is bound. Without an avatar drawable
     * it waits, unless forced, in which case it loads the guest image; after that it hides the
     * poster and removes the video.
     */
    internal fun showStaticImageIfReady(forceFallback: Boolean = false) {
        if (!wantsStaticImage || mediaPresentation == null) return
        if (avatarView.drawable == null) {
            if (!forceFallback) return
            avatarView.setImageResource(R.drawable.work_guest_agent_accio)
        }
        posterView?.visibility = View.GONE
        stopVideo()
    }

    /**
     * With no video present this only clears the field.
     */
    private fun stopVideo() {
        videoView?.let {
            it.stop()
            plateView.removeView(it)
        }
        videoView = null
    }

    /**
     * Agents with a generated background and a non-blank id take AccioWorkAvatarLoader's color for
     * that id; all others take a color extracted from the rasterized drawable.
     */
    fun syncPlateFromAvatar() {
        val drawable = avatarView.drawable ?: return
        if (drawable === lastExtractedDrawable) return
        val bitmap = drawableToBitmap(drawable) ?: return
        lastExtractedDrawable = drawable
        try {
            val identity = avatarIdentity
            val agentId = identity?.id
            val plateColor = if (identity?.usesGeneratedAvatarBackground == true && agentId != null &&
                !WorkStringUtils.isBlank(agentId)
            ) {
                AccioWorkAvatarLoader.backgroundColorFor(agentId)
            } else {
                BitmapColorExtractor.extractColor(bitmap)
            }
            setPlateColor(plateColor)
        } finally {
            // Only bitmaps created by drawableToBitmap are recycled, because a BitmapDrawable's
            // own bitmap is still on screen.
            if (drawable !is BitmapDrawable) bitmap.recycle()
        }
        // A still image that was waiting for an avatar drawable can be shown now, so it is retried
        // on the next pass of the message loop.
        if (wantsStaticImage && videoView != null) {
            post { if (wantsStaticImage && videoView != null) showStaticImageIfReady() }
        }
    }

    // Wiggles the free badge only when at least half of it lies inside the viewport.
    fun playFreeBadgeNudge(viewport: RectF): Boolean {
        if (!freeBadgeVisible || width == 0 || height == 0) return false
        val tagWidth = freeTag.rotatedBoundsWidth() * density
        val tagHeight = freeTag.rotatedBoundsHeight() * density
        val tagLeft = if (badgeOnLeft) {
            shadowLeftPadding - BADGE_OUTSET_DP * density
        } else {
            width - shadowRightPadding + BADGE_OUTSET_DP * density - tagWidth
        }
        val tagTop = shadowTopPadding - BADGE_OVERFLOW_PADDING_DP * density
        // Built from the target side and mapped into parent coordinates the same way as
        // exposureBoundsInParent.
        val tagRect = RectF(tagLeft, tagTop, tagLeft + tagWidth, tagTop + tagHeight)
        matrix.mapRect(tagRect)
        tagRect.offset(left.toFloat(), top.toFloat())
        val minimumVisibleWidth = tagRect.width() / 2f
        val minimumVisibleHeight = tagRect.height() / 2f
        // intersect shrinks tagRect to the overlap, which is then compared with half of the
        // original size: a 40 × 20 tag overlapping by 30 × 20 passes, by 15 × 20 fails.
        if (!tagRect.intersect(viewport) ||
            tagRect.width() < minimumVisibleWidth ||
            tagRect.height() < minimumVisibleHeight
        ) { return false }

        // The rotation swings one way, then the other, then back to rest; repeatCount 1 plays the
        // 540 ms sequence twice, 1080 ms in all.
        badgeNudge = ValueAnimator.ofFloat(0f, -12f, 7f, -3f, 0f).apply {
            duration = FREE_BADGE_NUDGE_DURATION_MS.toLong(); repeatCount = 1
            addUpdateListener { badgeRotation = it.animatedValue as Float; invalidate() }
            start()
        }
        return true
    }

    fun stopFreeBadgeNudge() {
        badgeNudge?.cancel(); badgeNudge = null
        // Redraws only if the badge was left rotated.
        if (badgeRotation != 0f) { badgeRotation = 0f; invalidate() }
    }

    companion object {
        private const val FREE_BADGE_NUDGE_DURATION_MS = 540
        private const val VIDEO_FALLBACK_DELAY_MS = 2_000
        private const val BADGE_OUTSET_DP = 20.3f
        private const val BADGE_OVERFLOW_PADDING_DP = 14.1f
        private const val MAX_RASTER_SIZE_PX = 512
        const val SHADOW_DX_DP = 2f
        const val SHADOW_DY_DP = 4f
        const val SHADOW_BLUR_DP = 20f
        const val SHADOW_COLOR = 0x1a333333
        private const val SHADOW_BITMAP_CACHE_ENTRIES = 4

        /**
         * Shared by every card in the process, so one card's shadow serves any other with the same
         * size and colors.
         */
        private val shadowBitmapCache = ShadowBitmapCache(SHADOW_BITMAP_CACHE_ENTRIES)
        // Keys of avatar videos that have already played (or failed) in this process.
        private val playbackKeys = mutableSetOf<String>()

        /**
         * Returns 24 whatever the display density.
         */
        fun getDefaultOverflow(): Int {
            return ceil(24f).toInt()
        }
    }
}
