/*
 * Holds the parameters for one page of a sourcing search request: link type, scenario, query and
 * page number are required, page size defaults to 30, and every other filter is optional and null
 * by default.
 */
package unnamed

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

data class SourcingSearchPageInput(
    val linkType: RcLinkType,
    val scenario: String,
    val query: String,
    val page: Int,
    val pageSize: Int = 30,
    val includeItems: List<Any>? = null,
    val excludeItems: List<Any>? = null,
    val queryLanguage: String? = null,
    val referenceImage: String? = null,
    val productId: String? = null,
    val dataSource: String? = null,
    val channelId: String? = null,
    val currency: String? = null,
    val deliverTo: String? = null,
    val timeZone: String? = null,
)
