/*
 * A shared no-op handle: dispose does nothing, childCancelled always returns false, and parent is
 * always null.
 */
package unnamed

import kotlinx.coroutines.ChildHandle
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job

@InternalCoroutinesApi
public object NonDisposableHandle : DisposableHandle, ChildHandle {
    override fun dispose() {}
    override fun childCancelled(cause: Throwable): Boolean = false
    override val parent: Job? get() = null
    override fun toString(): String = "NonDisposableHandle"
}
