/*
 * Inflates item_certification against the parent without attaching it, so the parent's layout
 * params apply, then wraps the view in a CertificationsViewHolder along with floorContext and the
 * page info.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.galnetra.android.app.R

class CertificationViewHolderCreator(context: FloorContext) : AbstractHolderFactory(context) {
    override fun createViewHolder(context: Context, parent: ViewGroup, pageInfo: PageTrackInfo): BindableViewHolder<*> {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_certification, parent, false)!!
        return CertificationsViewHolder(itemView, floorContext, pageInfo)
    }
}
