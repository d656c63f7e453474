/*
 * Turns an image fetch result into a ConstraintLayout dimensionRatio string, passing null on
 * failure or when the bitmap is missing or has zero size.
 */
package com.galnetra.work.agentinstall

import android.graphics.Bitmap
import com.alibaba.intl.android.picture.loader.IImageLoader
import com.alibaba.intl.android.picture.param.BasicImageLoaderParams

internal class SettledFetchListener(private val onSettled: (String?) -> Unit) : IImageLoader.FetchedListener {
    override fun onFailed(key: BasicImageLoaderParams, errorMsg: String, exception: Throwable?) {
        onSettled(null)
    }

    override fun onSuccess(key: BasicImageLoaderParams, bitmap: Bitmap?) {
        val w = bitmap?.width ?: 0
        val h = bitmap?.height ?: 0
        // A 1200x600 bitmap yields "H,1200:600".
        onSettled(if (w > 0 && h > 0) "H,$w:$h" else null)
    }
}
