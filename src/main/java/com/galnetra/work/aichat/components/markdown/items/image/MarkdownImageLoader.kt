/*
 * Binds one image at a time to a single view using a generation counter. Each load or reset bumps
 * the counter. Every async callback captures the value current at its start and, once posted to
 * the view's thread, does nothing if the counter has moved on. Remote URLs go through
 * ScrawlerManager, and workspace images go through WorkspaceImageLoader plus an optional update
 * subscription. The presentation supplies decode sizes and the loading, error and bitmap hooks.
 */
package com.galnetra.work.aichat.components.markdown.items.image

import android.graphics.Bitmap
import com.alibaba.intl.android.picture.ScrawlerManager
import com.alibaba.intl.android.picture.loader.IImageLoader
import com.alibaba.intl.android.picture.param.BasicImageLoaderParams
import com.galnetra.work.aichat.model.ItemContext
import com.galnetra.work.aichat.view.AigcLabelImageView
import unnamed.AigcLabelConfig

/**
 * Loads one image source into one view the way [presentation] says: remote URLs through the
 * image library, workspace files through [WorkspaceImageLoader] (following later updates of the
 * file when the presentation asks for it). A new load or [reset] drops the result of the previous
 * one, so a recycled view never shows an older image.
 */
class MarkdownImageLoader(
    private val view: AigcLabelImageView,
    private val presentation: MarkdownImagePresentation,
) {
    /**
     * Stale results are dropped by comparison with this value. For example, load A runs with 1 and
     * load B with 2, so A's late callback sees 1 != 2 and returns.
     */
    private var generation = 0
    /**
     * This is non-null only while the current load is a workspace image whose presentation asks
     * for updates.
     */
    private var unsubscribe: (() -> Unit)? = null

    fun load(
        image: ImageSource,
        itemContext: ItemContext,
        aiGenerated: Boolean = false,
        revealPlaceholder: Boolean = true,
        cacheIdentity: WorkspaceImageLoader.CacheIdentity? = null,
        onDone: ((Boolean) -> Unit)? = null,
    ) {
        // Resetting first gives this load a fresh generation and cancels the previous subscription
        // before a new one can be stored.
        reset()
        val current = generation
        // The label is shown only when the caller marks the image as AI-generated and the config
        // also allows it.
        view.isAigcLabelEnabled = aiGenerated && AigcLabelConfig.isAigcLabelAllowed()
        if (revealPlaceholder) presentation.applyLoadingState(view)
        when (image) {
            is ImageSource.RemoteUrl -> {
                presentation.configureRemoteRequest(view)
                val params = BasicImageLoaderParams(image.url)
                params.setMaxRequiredWidth(presentation.targetWidth)
                params.setMaxRequiredHeight(presentation.targetHeight)
                ScrawlerManager.loadBitmap(params, object : IImageLoader.FetchedListener {
                    override fun onSuccess(params: BasicImageLoaderParams?, bitmap: Bitmap?) {
                        // All view work and the generation check happen inside view.post, on the
                        // view's thread, whichever thread delivers the callback.
                        view.post {
                            if (current != generation) return@post
                            // A success callback carrying no bitmap is treated as a failure.
                            if (bitmap == null) {
                                fail(onDone)
                            } else {
                                view.setImageBitmap(bitmap)
                                // The remote path calls onRemoteBitmap instead of apply, so
                                // onBitmapApplied is not called for remote images.
                                presentation.onRemoteBitmap(view, bitmap)
                                onDone?.invoke(true)
                            }
                        }
                    }

                    override fun onFailed(params: BasicImageLoaderParams?, reason: String?, exception: Throwable?) {
                        view.post { if (current == generation) fail(onDone) }
                    }
                })
            }

            is ImageSource.VpsWorkspace -> {
                val conversationId = itemContext.conversationId
                WorkspaceImageLoader.load(
                    context = view.context,
                    conversationId = conversationId,
                    root = image.root,
                    path = image.path,
                    targetWidth = presentation.targetWidth,
                    targetHeight = presentation.targetHeight,
                    useSharedMemory = presentation.sharesMemoryCache,
                    cacheIdentity = cacheIdentity,
                ) { loaded ->
                    view.post {
                        if (current != generation) return@post
                        // A null result from the workspace loader shows the error state.
                        if (loaded == null) fail(onDone) else apply(loaded.bitmap, onDone)
                    }
                }
                // Updates call apply with a null onDone, so the caller's onDone is not invoked by
                // updates. They still trigger onBitmapApplied.
                if (presentation.subscribeUpdates) {
                    unsubscribe = WorkspaceImageLoader.observeImage(conversationId, image.path) { loaded ->
                        view.post { if (current == generation) apply(loaded.bitmap, null) }
                    }
                }
            }

            // The workspace root is not known yet: the placeholder stays until a later bind.
            is ImageSource.PendingVpsWorkspace -> onDone?.invoke(false)
        }
    }

    /** Forgets the running load and its update subscription; their results are ignored. */
    fun reset() {
        // Bumping the counter invalidates every callback already in flight for the earlier load.
        generation++
        unsubscribe?.invoke()
        unsubscribe = null
        view.cancelPendingImageLoad()
    }

    /**
     * Used both by the first workspace result and by later workspace updates.
     */
    private fun apply(bitmap: Bitmap, onDone: ((Boolean) -> Unit)?) {
        view.setImageBitmap(bitmap)
        presentation.onBitmapApplied(view, bitmap)
        onDone?.invoke(true)
    }

    /**
     * Used by remote failures, null remote bitmaps and null workspace results alike.
     */
    private fun fail(onDone: ((Boolean) -> Unit)?) {
        presentation.applyErrorState(view)
        onDone?.invoke(false)
    }
}
