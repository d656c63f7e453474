package unnamed

import kotlin.Result
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

/**
 * Creates a [CompletableDeferred] that is already completed with the given [value].
 *
 * @param value the result value to complete the deferred with.
 */
public fun <T> completedDeferred(value: T): CompletableDeferred<T> =
    CompletableDeferredImpl<T>(null).apply { complete(value) }

/**
 * Creates a [CompletableDeferred] with an optional parent [Job].
 *
 * @param parent optional parent job. Defaults to no parent.
 */
public fun <T> createDeferred(parent: Job? = null): CompletableDeferred<T> =
    CompletableDeferredImpl<T>(parent)

/**
 * Completes this [CompletableDeferred] with the value from the given [result].
 *
 * If the [Result] represents a failure, this method completes exceptionally with
 * the failure exception. If success, completes with the unwrapped value.
 *
 * @param result the [Result] whose success or failure state determines the completion mode.
 * @return `true` if the deferred was completed by this call, `false` if it was already completed.
 */
public fun <T> CompletableDeferred<T>.completeWith(result: Result<T>): Boolean =
    result.fold(
        onSuccess = { complete(it) },
        onFailure = { completeExceptionally(it) }
    )
