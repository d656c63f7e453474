/*
 * Data holder for one product's match details. Every field has a default, so it can be built with
 * no arguments, and every field except detailUrl can be reassigned after construction.
 */
package unnamed

import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.product.LoopSellingPoint

data class MatchesParams(
    val detailUrl: String? = null,
    var popType: String? = null,
    var summary: String? = null,
    var notMatchedRequirements: List<String>? = emptyList(),
    var matchedRequirements: List<String>? = emptyList(),
    var moreFeatures: List<LoopSellingPoint> = emptyList(),
    var supplierFeatures: List<LoopSellingPoint> = emptyList(),
)
