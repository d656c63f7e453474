package unnamed

import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.markdown.items.image.MarkdownImagePresentation
import com.galnetra.work.aichat.view.AigcLabelImageView

/**
 * Markdown image presentation: configures the remote image request with a
 * bounding box and resizes the loaded bitmap to fit within that box while
 * preserving aspect ratio.
 */
class SizedImagePresentation(
    private val maxWidth: Int,
    private val maxHeight: Int
) : MarkdownImagePresentation {

    override val subscribeUpdates: Boolean = true
    override val sharesMemoryCache: Boolean = true
    override val targetWidth: Int = maxWidth
    override val targetHeight: Int = maxHeight

    override fun configureRemoteRequest(view: AigcLabelImageView) {
        view.setMaxRequiredWidth(maxWidth)
        view.setMaxRequiredHeight(maxHeight)
        view.forceUseMaxRequiredDimension()
    }

    override fun applyLoadingState(view: AigcLabelImageView) {
        // While loading, the view is forced to a fixed square, replacing any size from a previous
        // bitmap.
        view.layoutParams = (view.layoutParams as ViewGroup.LayoutParams).apply {
            width = loadingSize
            height = loadingSize
        }
        view.scaleType = ImageView.ScaleType.FIT_XY
        view.cancelPendingImageLoad()
        view.setImageDrawable(ContextCompat.getDrawable(view.context, R.drawable.work_ic_image_placeholder))
    }

    override fun applyErrorState(view: AigcLabelImageView) {
        view.setImageResource(R.drawable.ic_image_broken_inset)
    }

    override fun onBitmapApplied(view: AigcLabelImageView, bitmap: Bitmap) {
        applyBitmapSize(view, bitmap)
    }

    override fun onRemoteBitmap(view: AigcLabelImageView, bitmap: Bitmap) {
        applyBitmapSize(view, bitmap)
    }

    private fun applyBitmapSize(view: AigcLabelImageView, bitmap: Bitmap) {
        val (newWidth, newHeight) = computeFitSize(bitmap.width, bitmap.height, maxWidth, maxHeight)
        val layoutParams = view.layoutParams as ViewGroup.LayoutParams
        // Layout params are reassigned only when the size changes, so an unchanged bitmap does not
        // request a new layout.
        if (layoutParams.width != newWidth || layoutParams.height != newHeight) {
            layoutParams.width = newWidth
            layoutParams.height = newHeight
            view.layoutParams = layoutParams
        }
        view.scaleType = ImageView.ScaleType.FIT_CENTER
    }

    companion object {
        val loadingSize = AppUtils.dpToPx(200).toInt()
        val mediumSize = AppUtils.dpToPx(120).toInt()
        val smallSize = AppUtils.dpToPx(80).toInt()

        /**
         * Computes the display size that fits within the bounding box while
         * preserving aspect ratio.
         *
         * Strategy: fit within the bounding box first, then clamp to the minimum size.
         */
        fun computeFitSize(imgWidth: Int, imgHeight: Int, maxWidth: Int, maxHeight: Int): Pair<Int, Int> {
            // A zero or negative dimension has no usable aspect ratio, so the loading square is
            // returned.
            if (imgWidth <= 0 || imgHeight <= 0) return loadingSize to loadingSize

            var dstW: Int
            var dstH: Int

            val ratio = imgWidth.toFloat() / imgHeight.toFloat()
            if (ratio >= 1f) {
                // Landscape or square: width is the primary constraint
                dstW = imgWidth.coerceAtMost(maxWidth)
                // For example, 1000x500 in a 600x400 box gives a ratio of 2, so the result is
                // 600x300.
                dstH = (dstW / ratio).toInt()
                if (dstH > maxHeight) {
                    // For example, 500x490 in a 600x400 box first gives a height of 490, so it
                    // refits to 400 high and 408 wide.
                    dstH = imgHeight.coerceAtMost(maxHeight)
                    dstW = (dstH * ratio).toInt()
                }
            } else {
                // Portrait: height is the primary constraint
                dstH = imgHeight.coerceAtMost(maxHeight)
                dstW = (dstH * ratio).toInt()
                if (dstW > maxWidth) {
                    dstW = imgWidth.coerceAtMost(maxWidth)
                    dstH = (dstW / ratio).toInt()
                }
            }

            // Clamp to the minimum display size in both dimensions
            dstW = dstW.coerceAtLeast(mediumSize)
            // The minimums apply after fitting, so a result can exceed the box or lose the aspect
            // ratio; for example, 1000x100 in a 600x400 box gives 600x60, then the height rises to
            // smallSize.
            dstH = dstH.coerceAtLeast(smallSize)

            return dstW to dstH
        }
    }
}
