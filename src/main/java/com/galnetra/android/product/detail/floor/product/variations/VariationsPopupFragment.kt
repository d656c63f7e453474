/*
 * Shows product variations in a bottom sheet, with a banner image above one tag group per
 * variation key. create stores a variations JSON object and a feature map as strings in the
 * arguments. onCreate parses them back, and parseData turns each top-level key into a
 * ListingPayload group, collecting every image string it meets into bannerList. initContent shows
 * the first banner image and adds one VariationItemFloorView per group. Tapping a tag whose image
 * appears in bannerList loads that image into the banner. initContent reads the lists that
 * onCreate fills, so it relies on parsing having run first.
 */
package com.galnetra.android.product.detail.floor.product.variations

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.galnetra.android.app.R
import com.galnetra.android.product.detail.base.BaseModalBottomSheetFragment
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.intl.android.picture.widget.LoadableImageView
import java.util.Comparator
import unnamed.DplLogger
import unnamed.ListingPayload
import unnamed.MutableStringPair
import unnamed.ProductDetailModel

class VariationsPopupFragment : BaseModalBottomSheetFragment<ProductDetailModel>() {

    companion object {

        private const val TAG = "VariationsPopupFragment-log"
        private const val ARG_DATA = "data"
        private const val ARG_FEATURE_MAP = "featureMap"

        /**
         * Both objects travel as JSON strings in the argument bundle. featureMap defaults to an
         * empty object, so image lookups then find nothing.
         */
        fun create(dataObj: JSONObject, featureMap: JSONObject = JSONObject()): VariationsPopupFragment {
            val fragment = VariationsPopupFragment()
            val args = Bundle()
            args.putString(ARG_DATA, dataObj.toJSONString())
            args.putString(ARG_FEATURE_MAP, featureMap.toJSONString())
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var dataObj: JSONObject
    private lateinit var imageViewContainer: ViewGroup
    private lateinit var imageView: LoadableImageView
    private lateinit var container: ViewGroup
    /**
     * Maps "|"-joined property-pair-id keys to objects that carry "imgUrl"; it stays empty when no
     * feature map was given.
     */
    private var featureMapObj: JSONObject = JSONObject()

    /**
     * Holds every non-empty image string met during parsing, in group order, with duplicates kept;
     * the first entry becomes the initial banner.
     */
    private val bannerList = mutableListOf<String>()
    /**
     * Holds one group per top-level data key, in the order set by OrderComparator.
     */
    private val floorModels = mutableListOf<ListingPayload>()

    override fun getContentLayoutRes(): Int {
        return R.layout.dialog_product_variations
    }

    override fun getTitle(): String {
        return SourcingBase.getInstance().applicationContext.getString(R.string.detail_title_variations)
    }

    override fun initContent(view: View) {
        imageViewContainer = view.findViewById(R.id.iv_container)
        imageView = view.findViewById(R.id.iv_picture)
        container = view.findViewById(R.id.content_container)
        if (bannerList.isNotEmpty()) {
            imageViewContainer.visibility = View.VISIBLE
            imageView.load(bannerList[0])
        } else {
            imageViewContainer.visibility = View.GONE
        }

        container.removeAllViews()
        for (item in floorModels) {
            val variationItemView = VariationItemFloorView(requireContext())
            // A tag's image string is used only if it also appears in bannerList. A tag without an
            // image sends null, matches nothing and leaves the banner unchanged.
            variationItemView.setOnItemClickListener { image ->
                val item = bannerList.firstOrNull { it == image }
                if (!item.isNullOrEmpty()) {
                    imageView.load(item)
                }
            }
            variationItemView.bind(item)
            container.addView(variationItemView)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            dataObj = JSON.parseObject(it.getString(ARG_DATA))
            featureMapObj = JSON.parseObject(it.getString(ARG_FEATURE_MAP)) ?: JSONObject()
            // Parse errors are only logged. Groups and images added before the failure stay in
            // place, so the sheet can show partial content.
            try {
                parseData(dataObj)
            } catch (e: Exception) {
                DplLogger.logDebug(TAG, "parseData error: $e")
            }
        }
    }

    private fun parseData(dataObj: JSONObject) {
        // Keys are sorted by the "order" of their entry; for example
        // {"size":{"order":2},"color":{"order":1}} yields color, then size.
        val arr = dataObj.keys.sortedWith(OrderComparator<Any>(dataObj))
        for (key in arr) {
            // Keys whose value is not a JSON object are skipped.
            val valueObj = dataObj.getJSONObject(key) ?: continue
            val dataList = mutableListOf<MutableStringPair>()
            val valueTextList = valueObj.getJSONArray("valueTextList")
            val title: String
            // Handles two entry shapes. An entry with valueTextList gets its images from the
            // feature map and a generated title. Any other entry takes its title from "title" and
            // per-item images from "content".
            if (valueTextList != null) {
                val hasImage = valueObj.getBooleanValue("hasImage")
                // "order" also picks which "|"-separated segment of a feature map key must hold
                // this group's property pair id.
                val order = valueObj.getIntValue("order")
                for (idx in 0 until valueTextList.size) {
                    val textObj = valueTextList.getJSONObject(idx)
                    val propertyPairId = textObj.getString("propertyPairId")
                    val imageUrl = if (hasImage && !propertyPairId.isNullOrEmpty()) {
                        findImageByPropertyPairId(propertyPairId, order)
                    } else null

                    val pair = MutableStringPair()
                    pair.primaryText = textObj.getString("valueText")
                    pair.secondaryText = imageUrl
                    if (!pair.secondaryText.isNullOrEmpty()) {
                        bannerList.add(pair.secondaryText.toString())
                    }
                    dataList.add(pair)
                }
                // Capitalizes the key and appends the item count; for example, key "color" with
                // three values becomes "Color(3)".
                title = "${key.replaceFirstChar { it.uppercase() }}(${dataList.size})"
            } else {
                title = valueObj.getString("title") ?: ""
                val content = valueObj.getJSONArray("content")
                if (!content.isNullOrEmpty()) {
                    for (idx in 0 until content.size) {
                        val textObj = content.getJSONObject(idx)
                        val pair = MutableStringPair()
                        pair.primaryText = textObj.getString("valueText")
                        pair.secondaryText = textObj.getString("image")
                        if (!pair.secondaryText.isNullOrEmpty()) {
                            bannerList.add(pair.secondaryText.toString())
                        }
                        dataList.add(pair)
                    }
                }
            }
            val floorModel = ListingPayload()
            // title keeps the raw key, while subtitle holds the text that VariationItemFloorView
            // displays.
            floorModel.title = key
            floorModel.subtitle = title
            floorModel.items = dataList
            floorModels.add(floorModel)
        }
    }

    /**
     * Returns the first ProductDetailModel among the view model's floor models, or null when there
     * is none.
     */
    override fun getModel(): ProductDetailModel? {
        for (item in viewModel.getFloorModels()) {
            if (item is ProductDetailModel) {
                return item
            }
        }
        return null
    }

    // Sorts keys by the "order" value of their entry; keys without an entry go last.
    class OrderComparator<T>(private val dataObj: JSONObject) : Comparator<Any> {
        override fun compare(obj1: Any, obj2: Any): Int {
            val obj1 = dataObj.getJSONObject(obj1 as String)
            // fastjson's getIntValue returns 0 when "order" is absent, so an entry without it
            // sorts ahead of entries with a positive order.
            val num1 = (obj1?.getIntValue("order") ?: Int.MAX_VALUE)
            val obj2 = dataObj.getJSONObject(obj2 as String)
            val num2 = (obj2?.getIntValue("order") ?: Int.MAX_VALUE)
            return compareValues(num1, num2)
        }
    }

    /**
     * Returns the imgUrl of the first feature map key, in iteration order, whose segment at index
     * order equals propertyPairId. For example, with order 1 the key "a|p7" matches "p7". Keys
     * with too few segments or a different id are passed over, and the result is null when no key
     * matches.
     */
    private fun findImageByPropertyPairId(propertyPairId: String, order: Int): String? {
        for (key in featureMapObj.keys) {
            val keys = key.split("|")
            when {
                order >= keys.size -> {
                }

                keys[order] != propertyPairId -> {
                }

                else -> return featureMapObj.getJSONObject(key)?.getString("imgUrl")
            }
        }
        return null
    }
}
