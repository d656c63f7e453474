/*
 * Turns one floor JSON object into a KeyAttributesItemModel. Key and title come from the floor
 * itself, and four lists come from its "data" object: capability tags, customization options, name
 * and value attributes, and delivery attributes. Each list is filled only from entries that are
 * present and non-empty, and it stays empty when its field is missing. Without a data object the
 * whole floor yields null.
 */
package unnamed

import com.galnetra.android.product.detail.floor.FloorDataParser
import com.alibaba.fastjson.JSONObject

/**
 * KeyAttributesItemModel解析器
 */
class FloorAttributesParser : FloorDataParser {
    override fun parse(floorObj: JSONObject): KeyAttributesItemModel? {
        var dataObj = floorObj.getJSONObject("data")
        if (dataObj == null) {
            return null
        }
        // A missing key falls back to "keyAttributes"; title is passed on as read and can be null.
        var key = floorObj.getString("key") ?: "keyAttributes"
        var title = floorObj.getString("title")
        var attributes: MutableList<Attribute> = mutableListOf()
        var capabilityTags: MutableList<String> = mutableListOf()
        var customizationOptions: MutableList<String> = mutableListOf()
        var deliveryAttributes: MutableList<Attribute> = mutableListOf()


        if (dataObj.getJSONArray("capabilityTags") != null) {
            var capabilityTagList = dataObj.getJSONArray("capabilityTags")
            // Null and empty strings are dropped, so ["a", "", null] yields just "a"; the same
            // rule applies to customizationOptions below.
            for (i in 0 until capabilityTagList.size) {
                val capabilityTag = capabilityTagList.getString(i)
                if (!capabilityTag.isNullOrEmpty()) {
                    capabilityTags.add(capabilityTag)
                }
            }
        }

        if (dataObj.getJSONArray("customizationOptions") != null) {
            val customizationOptionsList = dataObj.getJSONArray("customizationOptions")
            for (i in 0 until customizationOptionsList.size) {
                val customizationOption = customizationOptionsList.getString(i)
                if (!customizationOption.isNullOrEmpty()) {
                    customizationOptions.add(customizationOption)
                }
            }
        }

        if (dataObj.getJSONArray("attributes") != null) {
            val attrs = dataObj.getJSONArray("attributes")
            for (i in 0 until attrs.size) {
                val attrObj = attrs.getJSONObject(i)
                val attrKey = attrObj.getString("attrName")
                val attrValue = attrObj.getString("attrValues")
                // An entry is kept only when both attrName and attrValues are non-empty; otherwise
                // it is skipped.
                if (!attrKey.isNullOrEmpty() && !attrValue.isNullOrEmpty()) {
                    attributes.add(Attribute(attrKey, attrValue))
                }
            }
        }

        if (dataObj.getJSONObject("deliveryAttrs") != null) {
            var deliveryAttrs = dataObj.getJSONObject("deliveryAttrs")
            // Each deliveryAttrs key becomes an Attribute name, with its value read as a string;
            // list order follows the JSONObject's key iteration.
            for (deliveryAttrKey in deliveryAttrs.keys) {
                var value = deliveryAttrs.getString(deliveryAttrKey)
                if (!deliveryAttrKey.isNullOrEmpty() && !value.isNullOrEmpty()) {
                    deliveryAttributes.add(Attribute(deliveryAttrKey, value))
                }
            }
        }

        // The lists are passed on as the mutable lists built above.
        var keyAttributesItemModel = KeyAttributesItemModel(
            key,
            title,
            attributes,
            capabilityTags,
            customizationOptions,
            deliveryAttributes
        )

        return keyAttributesItemModel

    }
}
