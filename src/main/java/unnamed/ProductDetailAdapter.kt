/*
 * Serves the product detail list. setData replaces the whole floor list, getItemViewType asks the
 * ViewHolderManager for each floor model's view type, onCreateViewHolder has the manager build a
 * holder for that type, and onBindViewHolder binds the holder to the model at that position.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * The product detail page's floors: each floor model gets the holder its creator, registered with
 * the ViewHolderManager by model class, makes.
 */
class ProductDetailAdapter(
    private val context: Context,
    private val floorContext: FloorContext,
    private val viewHolderManager: ViewHolderManager,
    private val pageTrackInfo: PageTrackInfo,
) : RecyclerView.Adapter<BindableViewHolder<FloorKeyItem>>() {

    /**
     * Starts empty, so the list shows no rows until setData is called.
     */
    private var items: List<FloorKeyItem> = emptyList()

    fun setData(items: List<FloorKeyItem>) {
        this.items = items
        // The list is replaced whole with no diffing, so every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = viewHolderManager.getViewType(items[position])

    /**
     * The cast depends on the manager pairing each view type with a holder for the model class
     * that produced that type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindableViewHolder<FloorKeyItem> =
        viewHolderManager.createViewHolder2(viewType, context, parent, pageTrackInfo) as BindableViewHolder<FloorKeyItem>

    override fun onBindViewHolder(holder: BindableViewHolder<FloorKeyItem>, position: Int) {
        holder.bind(items[position])
    }
}
