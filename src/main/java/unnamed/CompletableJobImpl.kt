/*
 * Job finished by explicit complete or completeExceptionally calls through makeCompleting,
 * attached to an optional parent when constructed. Whether it handles exceptions is fixed once, at
 * construction, from its ancestor chain.
 */
package unnamed

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.JobSupport

@PublishedApi
internal open class CompletableJobImpl(parent: Job?) : JobSupport(true), CompletableJob {

    init {
        // Must run before the property below, because that initializer reads parentHandle, which
        // linking the parent sets.
        initParentJob(parent)
    }

    private val hasCancelledParent: Boolean = checkHasCancelledParent()

    // Walks up the parent chain; true if any ancestor job handles exceptions
    private fun checkHasCancelledParent(): Boolean {
        // Example: parent not handling, grandparent handling gives true; the walk stops at the
        // first link that is not a ChildHandleNode.
        var current = (parentHandle as? ChildHandleNode)?.job
        while (current != null) {
            if (current.handlesException) return true
            val parentHandle = current.parentHandle as? ChildHandleNode ?: return false
            current = parentHandle.job
        }
        return false
    }

    override val handlesException: Boolean get() = hasCancelledParent

    // CompletableJob.complete
    override fun complete(): Boolean = makeCompleting(Unit)

    // CompletableJob.completeExceptionally
    override fun completeExceptionally(exception: Throwable): Boolean =
        makeCompleting(CompletedExceptionally(exception))

    override val onCancelComplete: Boolean get() = true
}
