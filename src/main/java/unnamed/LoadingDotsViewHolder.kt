/*
 * Binds a loading row: the dots animation starts when a model is bound and stops when the holder
 * is recycled, and the model itself is never read.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.view.View
import com.galnetra.work.aichat.components.bouncingdots.LoadingDotsView

class LoadingDotsViewHolder(
    itemView: View,
    pageInfo: PageTrackInfo,
    private val dots: LoadingDotsView,
) : BindableViewHolder<LoadingModel>(itemView, pageInfo) {

    override fun onRecycle() {
        dots.setAnimating(false)
    }

    override fun onBind(model: LoadingModel) {
        dots.setAnimating(true)
    }
}
