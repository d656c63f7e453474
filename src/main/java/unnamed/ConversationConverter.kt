package unnamed

import com.galnetra.work.runtime.vo.ConversationVO

/** Turns conversation items read from a response or cache into the list shown: one item per non-blank id, in order. */
object ConversationConverter {
    fun convert(items: List<ConversationVO>): List<ConversationVO> =
        items.filter { it.id.isNotBlank() }.distinctBy { it.id }
}
