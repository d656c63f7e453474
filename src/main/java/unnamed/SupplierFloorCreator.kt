/*
 * Creates the holder for a supplier floor by inflating its item layout, detached from the parent,
 * and handing it to a SupplierFloorViewHolder with the shared floor context and page info.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.galnetra.android.app.R

class SupplierFloorCreator(floorContext: FloorContext) :
    AbstractHolderFactory(floorContext) {

    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo
    ): AbstractFloorViewHolder<*> {
        val view = LayoutInflater.from(context)
            .inflate(
                R.layout.item_supplier_floor,
                parent,
                false
            ) as ViewGroup
        return SupplierFloorViewHolder(view, floorContext, pageInfo)
    }
}
