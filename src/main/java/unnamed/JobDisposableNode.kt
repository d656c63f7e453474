/*
 * Abstract cancel handler that is also a disposable handle and an incomplete state, reporting
 * itself as active with no node list; disposing it passes this node to its job.
 */
package unnamed

import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Incomplete
import kotlinx.coroutines.JobSupport

internal abstract class JobDisposableNode : CancelHandler(), DisposableHandle, Incomplete {
    /**
     * Must be assigned before dispose or toString runs, otherwise the lateinit access throws.
     */
    lateinit var job: JobSupport

    override fun dispose() { job.o0(this) }

    override val list: ActiveNodeList? get() = null
    override val isActive: Boolean get() = true

    override fun toString(): String =
        "${classSimpleName(this)}@${hexAddress(this)}[job@${hexAddress(job)}]"
}
