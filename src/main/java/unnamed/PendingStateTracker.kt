/*
 * Tracks enabled ids by layering optimistic toggles over the last confirmed set. enqueue records a
 * toggle under a rising token, complete commits the newest successful result and clears the toggle
 * unless a later one replaced it, and effectiveIds merges the two layers.
 */
package unnamed

import kotlin.Result

class PendingStateTracker {
    data class Pending(
        val sequence: Long,
        val enabled: Boolean,
    )

    private var nextToken = 0L
    private var lastCompletedToken = 0L
    private var committedIds = setOf<String>()
    private val pendingByFile = mutableMapOf<String, Pending>()
    private val customOrder = mutableListOf<String>()

    fun enqueue(
        id: String,
        enabled: Boolean,
    ): Long {
        nextToken += 1
        pendingByFile[id] = Pending(sequence = nextToken, enabled = enabled)
        return nextToken
    }

    fun complete(
        id: String,
        token: Long,
        result: Result<Set<String>>,
    ) {
        // A failure changes nothing. A success commits only if its token is not older than the
        // last commit, so a late reply cannot overwrite a newer set.
        result.getOrNull()?.let { resolved ->
            if (token >= lastCompletedToken) {
                lastCompletedToken = token
                committedIds = resolved.toSet()
            }
        }
        // If an id is enqueued twice, with tokens 3 and then 4, completing token 3 leaves the
        // pending toggle for token 4 in place.
        if (pendingByFile[id]?.sequence == token) {
            pendingByFile.remove(id)
        }
    }

    fun effectiveIds(): Set<String> =
        committedIds.toMutableSet().apply {
            pendingByFile.forEach { (fileId, entry) ->
                if (entry.enabled) {
                    add(fileId)
                } else {
                    remove(fileId)
                }
            }
        }

    fun reorder(ids: List<String>): List<String> {
        val incoming = ids.distinct()
        // The first call fixes the order: effective ids come first, then the rest, each group in
        // incoming order. Later calls only append unseen ids, and the result drops ids absent from
        // this call.
        if (customOrder.isEmpty()) {
            customOrder.addAll(
                incoming.filter { it in effectiveIds() } + incoming.filterNot { it in effectiveIds() },
            )
        } else {
            val known = customOrder.toSet()
            customOrder.addAll(incoming.filterNot { it in known })
        }
        val incomingSet = incoming.toSet()
        return customOrder.filter { it in incomingSet }
    }

    fun setCommittedIds(ids: Set<String>) {
        committedIds = ids.toSet()
    }
}
