/*
 * Carries the inputs for a find-similar sourcing request. Link type, product ID and query are
 * required, and every other filter defaults to null.
 */
package unnamed

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

internal data class SourcingFindSimilarInput(
    val linkType: RcLinkType,
    val productId: String,
    val query: String,
    val dataSource: String? = null,
    val referenceImage: String? = null,
    val channelIds: List<String>? = null,
    val currency: String? = null,
    val deliverTo: String? = null,
    val timeZone: String? = null,
)
