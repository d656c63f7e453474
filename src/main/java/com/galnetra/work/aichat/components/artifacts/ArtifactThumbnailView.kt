/*
 * Shows a rounded, center-cropped square thumbnail for an image artifact and loads it with
 * coroutines. bind resolves the ref into a request and starts a load if the view is attached;
 * otherwise onAttachedToWindow starts it. startLoad launches one main-thread job, and that job
 * hands each image source to loadSource, which turns the binder's callback into a suspend call.
 * request, loadJob, activeAttempt and loaded are shared by these paths, and detach and recycle
 * both cancel the job and reset the binder, but only recycle drops the request.
 */
package com.galnetra.work.aichat.components.artifacts

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.ImageView
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.markdown.items.image.ImageSource
import com.galnetra.work.aichat.components.markdown.items.image.MarkdownImageLoader
import com.galnetra.work.aichat.components.markdown.items.image.MarkdownImagePresentation
import com.galnetra.work.aichat.components.markdown.items.image.WorkspaceImageLoader
import com.galnetra.work.aichat.model.ItemContext
import com.galnetra.work.aichat.view.AigcLabelImageView
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import unnamed.ArtifactRef
import unnamed.AppUtils
import unnamed.DplLogger
import unnamed.MarkdownImageSource

/**
 * Aspect-fill thumbnail for an image artifact.
 *
 * The view owns its own load state and cancellation. A load in progress is cancelled on
 * detach / [recycle], a fresh attempt starts on [bind] and again on the next attach if the
 * previous attempt never finished, and `startLoad` drops overlapping attempts while one is
 * in flight.
 */
class ArtifactThumbnailView private constructor(
    context: Context,
    attrs: AttributeSet?,
    thumbSizePx: Int,
    thumbRadiusPx: Float,
) : AigcLabelImageView(context, attrs) {

    /**
     * Both view constructors default to a 72 dp square with an 8 dp corner radius.
     */
    constructor(context: Context) : this(
        context,
        null,
        AppUtils.dpToPx(72).toInt(),
        AppUtils.dpToPx(8).toFloat(),
    )

    constructor(context: Context, attrs: AttributeSet?) : this(
        context,
        attrs,
        AppUtils.dpToPx(72).toInt(),
        AppUtils.dpToPx(8).toFloat(),
    )

    constructor(context: Context, thumbSizePx: Int, thumbRadiusPx: Float) : this(
        context, null, thumbSizePx, thumbRadiusPx
    )

    private val presentation = ThumbnailPresentation(thumbSizePx)
    private val binder = MarkdownImageLoader(this, presentation)
    /**
     * Current request; the finished job compares it by identity to drop results for a request that
     * has since been replaced.
     */
    private var request: MarkdownImageSource? = null
    private var loadJob: Job? = null
    /**
     * Token of the loadSource call in flight; detach and recycle set it to null so that call's
     * finally block knows the binder was already reset.
     */
    private var activeAttempt: Any? = null
    /**
     * Set only from the job's result; detach and recycle set it back to false so the next attach
     * loads again.
     */
    private var loaded = false

    init {
        scaleType = ImageView.ScaleType.CENTER_CROP
        setRadius(thumbRadiusPx)
        setOnClickListener(null)
        isClickable = false
    }

    /**
     * Asks for a square target of thumbSizePx on both sides, for example 72 dp by 72 dp with the
     * default constructors.
     */
    class ThumbnailPresentation(val thumbSizePx: Int) : MarkdownImagePresentation {
        override val targetWidth: Int get() = thumbSizePx
        override val targetHeight: Int get() = thumbSizePx
        override val sharesMemoryCache: Boolean = false
        override val subscribeUpdates: Boolean = true
        override fun applyLoadingState(view: AigcLabelImageView) {
            view.cancelPendingImageLoad()
            view.scaleType = ImageView.ScaleType.CENTER_CROP
            view.setImageResource(R.drawable.work_ic_image_placeholder)
        }

        override fun applyErrorState(view: AigcLabelImageView) {
            view.setImageResource(R.drawable.ic_image_broken_inset)
        }

        override fun configureRemoteRequest(view: AigcLabelImageView) {
            view.setMaxRequiredWidth(thumbSizePx)
            view.setMaxRequiredHeight(thumbSizePx)
            view.forceUseMaxRequiredDimension()
        }

        override fun onRemoteBitmap(view: AigcLabelImageView, bitmap: Bitmap) {}
        override fun onBitmapApplied(view: AigcLabelImageView, bitmap: Bitmap) {}
    }

    /**
     * Binds an [ArtifactRef] to this thumbnail.
     *
     * [resolver] maps the ref to a [MarkdownImageSource], or returns null. With no source the
     * error state is shown once loading starts; the file name is still set via
     * [contentDescription] for accessibility.
     */
    fun bind(ref: ArtifactRef, resolver: ((ArtifactRef) -> MarkdownImageSource?)?) {
        // Recycle runs first so the previous job is cancelled and the binder reset before the new
        // request replaces the old one.
        recycle()
        contentDescription = ref.fileName
        request = resolver?.invoke(ref)
        presentation.applyLoadingState(this)
        if (isAttachedToWindow) startLoad()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!loaded) startLoad()
    }

    override fun onDetachedFromWindow() {
        // Unlike recycle, this keeps request so the next attach can retry it.
        activeAttempt = null
        loadJob?.cancel()
        loadJob = null
        binder.reset()
        loaded = false
        super.onDetachedFromWindow()
    }

    /** Cancels any load and clears the bound request so the view starts clean. */
    fun recycle() {
        activeAttempt = null
        loadJob?.cancel()
        loadJob = null
        binder.reset()
        request = null
        loaded = false
    }

    private fun startLoad() {
        // One job at a time: a call made while a job is active is dropped, not queued.
        if (loadJob?.isActive == true) return
        // A null request, from a null resolver or one that returned null, shows the error state
        // and launches no job.
        val req = request ?: run {
            presentation.applyErrorState(this)
            return
        }
        // Main.immediate starts the coroutine at once when already on the main thread, so the view
        // is updated on that thread.
        loadJob = CoroutineScope(Dispatchers.Main.immediate).launch {
            val success = ArtifactThumbnailLoader().load(req) { image -> loadSource(req, image) }
            // If bind or recycle replaced the request in the meantime, this result belongs to the
            // old request and is ignored.
            if (request !== req) return@launch
            loaded = success
            if (!success) {
                binder.reset()
                presentation.applyErrorState(this@ArtifactThumbnailView)
                DplLogger.logError(
                    TAG,
                    "load failed cid=${req.conversationId} path=${req.filePath}",
                )
            }
        }
    }

    private suspend fun loadSource(
        req: MarkdownImageSource,
        image: ImageSource,
    ): Boolean {
        // A new object for each call; comparing identity in finally shows whether detach or
        // recycle has cleared it since.
        val attempt = Any().also { activeAttempt = it }
        var delivered = false
        var cancelled = false
        try {
            // Suspends until onDone fires; the isActive check keeps a callback that arrives after
            // cancellation, or a repeated one, from resuming the continuation.
            return suspendCancellableCoroutine { continuation ->
                binder.load(
                    image = image,
                    itemContext = ItemContext(conversationId = req.conversationId),
                    revealPlaceholder = false,
                    cacheIdentity = WorkspaceImageLoader.CacheIdentity(
                        path = req.filePath,
                        sourceVersion = req.contentVersion,
                        sourceUrl = req.cdnUrl,
                    ),
                    onDone = { success ->
                        if (continuation.isActive) {
                            delivered = true
                            continuation.resume(success)
                        }
                    },
                )
            }
        } finally {
            // Only the still-current attempt that never delivered a result releases the binder.
            cancelled = activeAttempt === attempt && !delivered
            // When detach or recycle cleared the token, they already reset the binder, so this
            // check keeps it from being reset a second time.
            if (cancelled) binder.reset()
        }
    }

    private companion object {
        const val TAG = "AccioWork-ArtifactThumbnail"
    }
}
