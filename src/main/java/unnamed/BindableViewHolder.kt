package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BindableViewHolder<T : ChatItem2>(itemView: View, val pageTrackInfo: PageTrackInfo) : RecyclerView.ViewHolder(itemView) {

    var model: T? = null

    /**
     * model is assigned only after onBind, so onBind still sees the previous item, or null.
     */
    open fun bind(model: T) {
        onBind(model)
        this.model = model
    }

    open fun bindWithPayload(model: T, payload: String?) {
        // Unlike bind, model is set before the payload handler runs.
        this.model = model
        onBindPayload(model, payload)
    }

    open fun onRecycle() {
    }

    /**
     * Handles normal RV bind operations here, this function will be called first during the full bind process
     */
    abstract fun onBind(model: T)

    open fun onBindPayload(model: T, payload: String?) {}
}
