/*
 * Maps one recommendation rationale from JSON: a met-all flag, a summary, the met and unmet
 * requirement texts, evidence lines and extra selling points. Every field has a non-null default,
 * so keys missing from the JSON leave empty values.
 */
package com.galnetra.work.aichat.components.markdown.items.slot.sourcing.product

import androidx.annotation.Keep

import com.alibaba.fastjson.annotation.JSONField

@Keep
class RecRationale {
    @JSONField(name = "allMatched")
    var allMatched = false

    @JSONField(name = "summary")
    var summary = ""

    @JSONField(name = "notMatchedRequirements")
    var notMatchedRequirements: List<String> = emptyList()

    @JSONField(name = "matchedRequirements")
    var matchedRequirements: List<String> = emptyList()

    @JSONField(name = "matchedEvidence")
    var matchedEvidence: List<String> = emptyList()

    @JSONField(name = "moreFeatures")
    var moreFeatures: List<LoopSellingPoint> = emptyList()
}
