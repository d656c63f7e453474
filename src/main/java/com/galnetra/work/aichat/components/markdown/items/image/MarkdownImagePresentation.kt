package com.galnetra.work.aichat.components.markdown.items.image

import android.graphics.Bitmap
import com.galnetra.work.aichat.view.AigcLabelImageView

/**
 * How one kind of markdown or artifact image is shown: the size it is decoded at, whether it
 * shares the memory cache and follows updates of its source, and the view states around a load.
 */
interface MarkdownImagePresentation {
    val targetWidth: Int
    val targetHeight: Int
    val sharesMemoryCache: Boolean
    val subscribeUpdates: Boolean

    fun applyLoadingState(view: AigcLabelImageView)

    fun applyErrorState(view: AigcLabelImageView)

    /** Sets up the view's own remote request (size caps) before a remote URL is loaded. */
    fun configureRemoteRequest(view: AigcLabelImageView)

    /** A bitmap arrived from a remote URL. */
    fun onRemoteBitmap(view: AigcLabelImageView, bitmap: Bitmap)

    /** A decoded bitmap (workspace or cache) was set on the view. */
    fun onBitmapApplied(view: AigcLabelImageView, bitmap: Bitmap)
}
