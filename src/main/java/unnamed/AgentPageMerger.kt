package unnamed

import com.galnetra.work.runtime.vo.AgentVO

/**
 * Merges one fetched agent page into the pages already held: page 0 starts over; a later page
 * keeps the items before its offset and replaces the rest, dropping earlier items with the same id.
 */
object AgentPageMerger {
    fun merge(existing: List<AgentVO>, page: List<AgentVO>, pageIndex: Int, pageSize: Int): List<AgentVO> {
        if (pageIndex <= 0) return page
        val pageIds = page.mapTo(hashSetOf()) { it.id }
        val before = existing.take(pageIndex * pageSize).filterNot { it.id in pageIds }
        return before + page
    }
}
