/*
 * Fills a bottom sheet with up to three sections drawn from the first KeyAttributesItemModel among
 * the view model's floor models: key-value attribute pairs, a single-column list of capability
 * tags, and key-value delivery pairs. Each section gets a header and appears only when its list is
 * non-empty. initContent binds the container and calls loadContent, which clears it and rebuilds
 * it. The empty-state text appears only when those three lists and the customization option list
 * are all empty. Customization options are not rendered here, so a model holding only those shows
 * neither sections nor the empty-state text.
 */
package com.galnetra.android.product.detail.floor.keyattributes

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.galnetra.android.app.R
import com.galnetra.android.product.detail.base.BaseModalBottomSheetFragment
import unnamed.ColorHelper
import unnamed.KeyAttributesItemModel

/**
 * Key Attributes Modal Fragment
 *
 * 显示产品关键属性的模态底部弹窗。
 *
 * 布局结构：
 * 1. Key Attributes 表格（只有有数据才显示）
 * 2. Capabilities 表格（只有有数据才显示）
 * 3. Delivery & Shipping 表格（只有有数据才显示）
 * 4. Empty State（如果以上各块及定制选项都没数据）
 */
class KeyAttributesModalFragment : BaseModalBottomSheetFragment<KeyAttributesItemModel>() {

    private lateinit var attributesContainer: LinearLayout

    override fun getModel(): KeyAttributesItemModel? {
        // Takes the first floor model of this type, or null when none is present.
        return viewModel.getFloorModels().find { it is KeyAttributesItemModel } as? KeyAttributesItemModel
    }


    override fun getContentLayoutRes(): Int {
        return R.layout.content_key_attributes_modal
    }

    override fun getTitle(): String {
        // Uses the model's title text, falling back to the fixed English label when it is null.
        return floorModel.getTitleText() ?: "Key attributes"
    }

    override fun initContent(view: View) {
        attributesContainer = view.findViewById(R.id.content_container)
        loadContent()
    }

    private fun loadContent() {
        val attrCount = floorModel.getAttributeList().size
        val capCount = floorModel.getCapabilityTagList().size
        val custCount = floorModel.getCustomizationOptionList().size
        val delCount = floorModel.getDeliveryAttributeList().size

        // Clearing first means a repeated call rebuilds the sections instead of appending
        // duplicates.
        attributesContainer.removeAllViews()

        // 1. Key Attributes
        val kaPairs = floorModel.getAttributePairs()
        // The pairs are fetched once and reused in the empty-state check below, so both decisions
        // see the same list.
        if (kaPairs.isNotEmpty()) {
            addSectionHeader(getString(R.string.detail_product_key_attributes))
            addAttributesTable(kaPairs)
        }

        // 2. Capabilities
        if (floorModel.getCapabilityTagList().isNotEmpty()) {
            addSectionHeader(getString(R.string.detail_product_capabilities))
            // Capability tags have no keys, so they use the value-only table.
            addSingleItemsTable(floorModel.getCapabilityTagList())
        }

        // 3. Delivery & Shipping Attributes (deliveryAttributeList)
        val daPairs = floorModel.getDeliveryAttributePairs()
        // Delivery pairs use the same two-column table as the key attributes.
        if (daPairs.isNotEmpty()) {
            addSectionHeader(getString(R.string.detail_delivery_attributes))
            addAttributesTable(daPairs)
        }

        // 4. Empty State - 只有各块及定制选项都没有数据时才显示
        if (kaPairs.isEmpty() && floorModel.getCapabilityTagList().isEmpty() &&
            floorModel.getCustomizationOptionList().isEmpty() && daPairs.isEmpty()
        ) {
            // Customization options count toward "has data" even though no section above draws
            // them.
            addEmptyState(getString(R.string.key_attributes_empty_state))
        }
    }

    /**
     * 添加一个 Section Header
     */
    private fun addSectionHeader(title: String) {
        // Inflating against the container with attachToRoot false gives the header that
        // container's layout params without adding it twice; addView below attaches it.
        val headerView = LayoutInflater.from(context)
            .inflate(R.layout.layout_section_header, attributesContainer, false)
        headerView.findViewById<TextView>(R.id.tv_section_title).text = title
        attributesContainer.addView(headerView)
    }

    /**
     * 添加属性表格（双列：key-value）
     */
    private fun addAttributesTable(pairs: List<Pair<String, String>>) {
        val tableLayout = createTableLayout()
        // Rows are added in list order, so the table keeps the model's ordering.
        for ((key, value) in pairs) {
            tableLayout.addView(createAttributeRow(tableLayout, key, value))
        }
        attributesContainer.addView(tableLayout)
    }

    /**
     * 添加单项表格（单列：仅显示值，无片键）
     */
    private fun addSingleItemsTable(items: List<String>) {
        val tableLayout = createTableLayout()
        for (item in items) {
            tableLayout.addView(createSingleItemRow(tableLayout, item))
        }
        attributesContainer.addView(tableLayout)
    }

    /**
     * 添加空状态提示
     */
    private fun addEmptyState(message: String) {
        // textSize is in sp, but the padding values are raw pixels, so the vertical spacing varies
        // with screen density.
        val emptyText = TextView(context).apply {
            text = message
            textSize = 14f
            setTextColor(ColorHelper.resolveColor(Color.parseColor("#999999")))
            setPadding(0, 16, 0, 16)
        }
        attributesContainer.addView(emptyText)
    }

    /**
     * 创建 Table Layout（双列表格容器）
     */
    private fun createTableLayout(): LinearLayout {
        // Each table is a vertical stack of rows at full width, with height wrapping its rows.
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
    }

    /**
     * 创建属性行（Key | Value）- 使用 XML 布局
     */
    private fun createAttributeRow(parent: ViewGroup, key: String, value: String): View {
        // The row is inflated against the table so its layout params match the table; the caller
        // adds it.
        val rowView = LayoutInflater.from(context)
            .inflate(R.layout.layout_attribute_row, parent, false)

        rowView.findViewById<TextView>(R.id.tv_attribute_key).text = key
        rowView.findViewById<TextView>(R.id.tv_attribute_value).text = value

        return rowView
    }

    /**
     * 创建单项行（仅显示值，无片键）
     */
    private fun createSingleItemRow(parent: ViewGroup, value: String): View {
        // Reuses the two-column row layout; the key view is set to GONE so it takes no space and
        // only the value shows.
        val rowView = LayoutInflater.from(context)
            .inflate(R.layout.layout_attribute_row, parent, false)

        // 隐藏 key，只显示 value
        rowView.findViewById<TextView>(R.id.tv_attribute_key).visibility = View.GONE
        rowView.findViewById<TextView>(R.id.tv_attribute_value).text = value

        return rowView
    }
}
