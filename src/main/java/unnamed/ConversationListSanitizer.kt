package unnamed

import com.galnetra.work.runtime.vo.ConversationVO

/** Cleans a conversation list before the sidebar shows it: no blank ids, each id once (first wins). */
object ConversationListSanitizer {
    fun sanitize(items: List<ConversationVO>): List<ConversationVO> {
        val seen = HashSet<String>()
        return items.filter { it.id.isNotBlank() && seen.add(it.id) }
    }
}
