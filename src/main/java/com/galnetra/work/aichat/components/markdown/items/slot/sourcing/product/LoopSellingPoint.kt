/*
 * Holds one selling-point line with optional prefix icons and text color, and converts it into a
 * fastjson JSONObject.
 */
package com.galnetra.work.aichat.components.markdown.items.slot.sourcing.product

import androidx.annotation.Keep
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

@Keep
data class LoopSellingPoint(
    val text: String,
    val prefixIcons: List<String> = emptyList(),
    val textColor: String? = null
) {

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("text", text)
            // The icons are copied into a MutableList<Any> so the list fits the JSONArray
            // constructor.
            put("prefixIcons", JSONArray(prefixIcons.toMutableList<Any>()))
            put("textColor", textColor)
        }
    }
}
