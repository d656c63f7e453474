/*
 * Shows a short bottom sheet with a title and one block of tip text, both passed in through the
 * secondary constructor.
 */
package com.galnetra.android.product.detail.floor.supplier

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.galnetra.android.app.R
import com.galnetra.android.product.detail.base.BaseModalBottomSheetFragment
import unnamed.SupplierFloorModel

class TitleInfoModalFragment() : BaseModalBottomSheetFragment<SupplierFloorModel>() {
    constructor(titleText: String?, tip: String?) : this() {
        // The values are kept in arguments rather than fields, so they survive when the system
        // recreates the fragment through the no-argument constructor.
        arguments = Bundle().apply {
            putString("titleText", titleText)
            putString("tip", tip)
        }
    }

    private val titleText: String? get() = arguments?.getString("titleText")
    private val tip: String? get() = arguments?.getString("tip")

    override fun getContentLayoutRes(): Int =
        R.layout.fragment_title_info_modal

    override val heightPercentage: Float
        get() = 0.3f

    /**
     * A null title becomes an empty string.
     */
    override fun getTitle(): String =
        titleText ?: ""

    override fun initContent(view: View) {
        // A null tip sets null text, which TextView shows as empty.
        view.findViewById<TextView>(R.id.tv_content).text = tip
    }

    override fun getModel(): SupplierFloorModel? {
        return viewModel.getFloorModels().find { it is SupplierFloorModel } as? SupplierFloorModel
    }
}
