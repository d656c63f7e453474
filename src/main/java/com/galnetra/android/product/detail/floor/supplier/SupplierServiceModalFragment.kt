/*
 * Shows a bottom sheet whose content is a vertical list of the supplier floor's services, each
 * drawn as one bulleted line of text. getModel picks the floor model out of the view model, and
 * the title and list items are read from floorModel. initContent wires the RecyclerView to an
 * inner adapter, which reads the lazily cached service list.
 */
package com.galnetra.android.product.detail.floor.supplier

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.product.detail.base.BaseModalBottomSheetFragment
import com.alibaba.intl.android.header.utils.ScreenUtils
import unnamed.SupplierFloorModel

class SupplierServiceModalFragment : BaseModalBottomSheetFragment<SupplierFloorModel>() {

    override fun getContentLayoutRes(): Int =
        R.layout.layout_content_supplier_services_modal

    /**
     * Falls back to a fixed label when the model's title is an empty string.
     */
    override fun getTitle(): String =
        floorModel.title.ifEmpty { "Supplier Service" }

    private var recyclerView: RecyclerView? = null

    /**
     * Evaluated on first access, normally the adapter's first getItemCount call, and then cached,
     * so a later reassignment of floorModel.services is not seen by the adapter.
     */
    private val dataList by lazy {
        floorModel.services
    }

    override fun initContent(view: View) {
        view.findViewById<RecyclerView>(R.id.content_recyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = ServiceAdapter()
            recyclerView = this
        }
    }

    override fun getModel(): SupplierFloorModel? {
        // Returns the first floor model that is a SupplierFloorModel, or null when none is
        // present.
        return viewModel.getFloorModels().find { it is SupplierFloorModel } as? SupplierFloorModel
    }

    inner class ServiceAdapter :
        RecyclerView.Adapter<ServiceAdapter.ServiceViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServiceViewHolder {
            val textView = TextView(parent.context)
            // Item views are built in code rather than inflated; margins are given in dp and
            // converted to pixels, for example a 12dp left indent and a 16dp gap below each item.
            textView.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                leftMargin = ScreenUtils.dp2px(12f)
                bottomMargin = ScreenUtils.dp2px(16f)
            }
            textView.textSize = 14f
            textView.setTextColor(ContextCompat.getColor(textView.context, R.color.accio_accent_primary))
            textView.gravity = Gravity.START or Gravity.CENTER_VERTICAL

            return ServiceViewHolder(textView)
        }

        override fun onBindViewHolder(holder: ServiceViewHolder, position: Int) {
            holder.bind(dataList[position])
        }

        override fun getItemCount(): Int = dataList.size

        inner class ServiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val textView: TextView = itemView as TextView

            fun bind(service: String) {
                textView.text = "•  $service"
            }
        }
    }

}
