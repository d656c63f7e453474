/*
 * Presents label images in markdown at a fixed square size, with no update subscription and no
 * shared memory cache. The remote-request and bitmap callbacks do nothing, so only the loading and
 * error states change the view.
 */
package unnamed

import android.graphics.Bitmap
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.markdown.items.image.MarkdownImagePresentation
import com.galnetra.work.aichat.view.AigcLabelImageView

internal class AigcLabelImagePresenter : MarkdownImagePresentation {
    override val subscribeUpdates: Boolean = false

    override val sharesMemoryCache: Boolean = false

    override val targetWidth: Int = DEFAULT_SIZE_PX

    /**
     * Height copies width, so the target is always square.
     */
    override val targetHeight: Int = targetWidth

    override fun configureRemoteRequest(view: AigcLabelImageView) = Unit

    override fun onRemoteBitmap(
        view: AigcLabelImageView,
        bitmap: Bitmap
    ) = Unit

    override fun onBitmapApplied(
        view: AigcLabelImageView,
        bitmap: Bitmap
    ) = Unit

    override fun applyLoadingState(view: AigcLabelImageView) {
        // Any pending load on the view is cancelled first, and the placeholder drawable is then
        // set for the loading state.
        view.cancelPendingImageLoad()
        view.setImageDrawable(
            ContextCompat.getDrawable(
                view.context,
                R.drawable.work_ic_image_placeholder
            )
        )
    }

    override fun applyErrorState(view: AigcLabelImageView) {
        view.setImageResource(R.drawable.ic_image_broken_inset)
    }

    companion object {
        /**
         * Computed once when the companion is first used: AppUtils converts 80 dp to pixels, and
         * the result is truncated to Int.
         */
        val DEFAULT_SIZE_PX: Int = AppUtils.dpToPx(80).toInt()
    }
}
