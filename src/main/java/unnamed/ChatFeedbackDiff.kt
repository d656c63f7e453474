/*
 * Compares the assistant replies that follow the last user message in two message lists. It
 * reports a change when their id sets differ or when any reply's user feedback differs. If either
 * list has no user message, it reports no change.
 */
package unnamed

import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Role

object ChatFeedbackDiff {
    fun hasFeedbackChanged(previous: List<ChatMessage>, current: List<ChatMessage>): Boolean {
        val currentLast = current.indexOfLast { it.role == Role.USER }
        if (currentLast < 0) return false

        val previousLast = previous.indexOfLast { it.role == Role.USER }
        if (previousLast < 0) return false

        // drop keeps the user message itself, and the filter then removes it.
        val previousSlice = previous.drop(previousLast).filter { it.role == Role.ASSISTANT }
        val currentSlice = current.drop(currentLast).filter { it.role == Role.ASSISTANT }

        val previousById = previousSlice.associateBy { it.id }
        val previousIds = previousById.keys
        val currentIds = currentSlice.map { it.id }.toSet()
        if (previousIds != currentIds) return true

        return currentSlice.any { c ->
            val p = previousById[c.id]
            c.userFeedback != p?.userFeedback
        }
    }
}
