/*
 * Query bubble data: query and instruct are required, and every other field has a default.
 */
package com.galnetra.android.common.model

data class QueryBubbleData(
    val query: String,
    val iconResId: Int = 0,
    val iconUrl: String? = null,
    val instruct: String,
    val emoji: String? = null,
    val type: String? = null,
    val target: String? = null
)
