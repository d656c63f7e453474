/*
 * Suspends the caller until the lifecycle reaches RESUMED, returning at once if it is already
 * there. The coroutine is cancelled if the lifecycle is or becomes DESTROYED first. The observer
 * is removed on every exit path.
 */
package com.galnetra.work.connectors

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun Lifecycle.awaitPageResumed() {
    if (currentState == Lifecycle.State.RESUMED) return
    // Kept outside the suspend block so the finally block can remove the observer after a resume,
    // a destroy or an outside cancellation.
    var observer: LifecycleEventObserver? = null
    try {
        suspendCancellableCoroutine<Unit> { continuation ->
            if (currentState == Lifecycle.State.DESTROYED) {
                continuation.cancel()
                return@suspendCancellableCoroutine
            }
            val eventObserver = LifecycleEventObserver { _, event ->
                if (!continuation.isActive) return@LifecycleEventObserver
                when (event) {
                    Lifecycle.Event.ON_RESUME -> continuation.resume(Unit)
                    Lifecycle.Event.ON_DESTROY -> continuation.cancel()
                    else -> Unit
                }
            }
            addObserver(eventObserver)
            observer = eventObserver
        }
    } finally {
        observer?.let(::removeObserver)
    }
}
