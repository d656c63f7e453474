/*
 * Binds a certified floor item to a row showing its title above a horizontally scrolling list of
 * certification cards. The layout manager and adapter are attached once at construction, so each
 * bind only swaps the title text and the adapter's data.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R

class CertificationsViewHolder(
    itemView: View,
    context: FloorContext,
    pageTrackInfo: PageTrackInfo,
) : AbstractFloorViewHolder<CertifiedFloorItem>(itemView, context, pageTrackInfo) {

    private val title: TextView = itemView.findViewById(R.id.tv_title)
    private val certificationsList: RecyclerView = itemView.findViewById(R.id.recycler_view_certifications)
    private val adapter = CertificationCardAdapter()

    init {
        // The reverseLayout argument is false, so cards run in data order from the start edge.
        certificationsList.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
        certificationsList.adapter = adapter
    }

    override fun bind(model: CertifiedFloorItem) {
        title.text = model.title
        adapter.setData(model.certifications)
    }
}
