/*
 * Holds the paging, loading and selection state for one sourcing channel, built from a single
 * SourcingChannelResult. The content type decides which list is filled: products fill items and
 * suppliers fill candidates, and the other list stays empty.
 */
package unnamed

import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingChannelContent
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingChannelResult

class ChannelSourcingState(channel: SourcingChannelResult) {
    val channel = channel
    val candidatePool = channel.content.candidatePool
    val metadata = channel.pagedSearch
    /**
     * The page size is floored at 1, so limit is never zero or negative.
     */
    val limit = channel.pageSize.coerceAtLeast(1)
    var items = (channel.content as? SourcingChannelContent.ProductsContent)?.cardItems.orEmpty()
    var candidates = (channel.content as? SourcingChannelContent.SuppliersContent)?.cardItems.orEmpty()
    /**
     * Product ids and company ids share one set, with empty ids dropped. Because this is a val
     * computed at construction, later reassigning items or candidates does not update it.
     */
    val keys = (items.map { it.productId } + candidates.map { it.companyId })
        .filter { it.isNotEmpty() }
        .toSet()
    val keyedCandidates = candidates
        .filter { it.companyId.isNotEmpty() }
        .associateBy { it.companyId }
    var step = 1
    // More results remain while the total or the pool is larger than the keys already known
    var hasMore = maxOf(channel.totalCount, candidatePool.size) > keys.size
    var busy = false
    var selectedId: String? = null
}
