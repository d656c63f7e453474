package unnamed

import com.galnetra.work.aichat.components.tools.task.TaskCardItem
import com.galnetra.work.aichat.components.tools.task.TaskStatus

/**
 * Groups consecutive [TaskCardItem] entries by `taskId` and keeps only one
 * representative for each group.
 *
 * Selection logic per taskId group:
 *   1. Prefer the **last** `task_update` / `task_get` card.
 *   2. Fall back to the **last** card of the group.
 *   3. Emit only the chosen one (others are dropped).
 *
 * After selection the card's status is patched to the status of the **last**
 * card in its group.
 *
 * Cards with a blank or "?" taskId are never merged and always shown.
 * Non-card items pass through untouched and act as group separators.
 */
internal object TaskCardGrouper {

    /**
     * Groups [TaskCardItem] entries by `taskId` within [toolItems].
     * Only one representative per group is kept.
     *
     * @return A new list with at most one card per taskId.
     */
    fun groupTaskCards(toolItems: List<ChatItem2>): List<ChatItem2> {
        val result = mutableListOf<ChatItem2>()
        // Temporary bucket of consecutive cards
        val pending = mutableListOf<ChatItem2>()

        // Cards merge only within a run not broken by a non-card item, so the same taskId on both
        // sides of a non-card item gives two cards.
        for (item in toolItems) {
            if (item is TaskCardItem) {
                pending.add(item)
            } else {
                if (pending.isNotEmpty()) {
                    result.addAll(mergeTaskCardsByKey(pending))
                    pending.clear()
                }
                result.add(item)
            }
        }
        // Flush the last run when the list ends with cards.
        if (pending.isNotEmpty()) {
            result.addAll(mergeTaskCardsByKey(pending))
        }
        return result
    }

    /**
     * Selects the representative card for each taskId in [items].
     *
     * Selection priority per group:
     *   - Last `task_update` / `task_get` card
     *   - Last card of the group                  (fallback)
     *
     * The chosen card has its status patched to the status of the last card
     * in the group.
     *
     * Non-card items and cards with no valid taskId are always preserved.
     */
    private fun mergeTaskCardsByKey(items: List<ChatItem2>): List<ChatItem2> {
        // Output order comes from filtering items by index, so kept cards stay in their original
        // positions whatever this map's order is.
        val taskIdToIndices = linkedMapOf<String, MutableList<Int>>()
        // Indices of the items to keep
        val keepIndices = mutableSetOf<Int>()

        items.forEachIndexed { index, item ->
            if (item !is TaskCardItem) {
                keepIndices.add(index)
                return@forEachIndexed
            }
            val taskId = item.task.id
            // Blank or "?" ids have no group key, so each such card is kept on its own and never
            // patched.
            if (taskId.isBlank() || taskId == "?") {
                keepIndices.add(index)
                return@forEachIndexed
            }
            taskIdToIndices.getOrPut(taskId) { mutableListOf() }.add(index)
        }

        // Track final status per taskId across all cards in the group
        val finalStatus = mutableMapOf<String, TaskStatus>()

        for ((taskId, indices) in taskIdToIndices) {
            // Find the **last** task_update / task_get card.  Fall back to the
            // **last** card of the group.
            var bestIdx = -1
            // Example: a group of [task_create(A), task_update(B), task_list(C)] keeps task_update
            // and patches it to status C.
            for (i in indices.asReversed()) {
                val card = items[i] as TaskCardItem
                if (card.toolName == "task_update" ||
                    card.toolName == "task_get"
                ) {
                    bestIdx = i
                    break                       // searching from the end → last match wins
                }
            }
            if (bestIdx < 0) {
                bestIdx = indices.last()        // fallback: last card of any name
            }
            keepIndices.add(bestIdx)

            // Propagate the final status from the last card in the group
            finalStatus[taskId] = (items[indices.last()] as TaskCardItem).task.status
        }

        // Build the filtered list, patching kept cards with final status
        return items.filterIndexed { index, _ -> index in keepIndices }
            .map { item ->
                if (item is TaskCardItem) {
                    // Cards kept for a blank or "?" id find no entry here and pass through
                    // unchanged.
                    val status = finalStatus[item.task.id]
                    // Copy only when the status differs, so a card that needs no change keeps its
                    // identity.
                    if (status != null && status != item.task.status) {
                        item.copy(task = item.task.copy(status = status))
                    } else {
                        item
                    }
                } else {
                    item
                }
            }
    }
}
