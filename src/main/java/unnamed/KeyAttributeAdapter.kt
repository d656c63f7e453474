/*
 * Inflates the key-attributes item layout and wraps it in a KeyAttributesViewHolder that also gets
 * the floor context and page tracking info.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.galnetra.android.app.R

class KeyAttributeAdapter(context: FloorContext) : AbstractHolderFactory(context) {
    override fun createViewHolder(context: Context, parent: ViewGroup, pageInfo: PageTrackInfo): BindableViewHolder<*> {
        // Passing parent with false gives the view its parent's layout params without attaching
        // it.
        val keyAttributes = LayoutInflater.from(context).inflate(R.layout.item_key_attributes, parent, false)
        return KeyAttributesViewHolder(keyAttributes, floorContext, pageInfo)
    }
}
