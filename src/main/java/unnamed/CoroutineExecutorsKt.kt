package unnamed

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

import kotlin.jvm.JvmName

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcherImpl
import kotlinx.coroutines.ExperimentalCoroutinesApi

/**
 * Converts an instance of [CoroutineDispatcher] to the [Executor].
 * The executor of an [ExecutorCoroutineDispatcher] is returned directly; any other
 * dispatcher is wrapped into a [CoroutineExecutor].
 */
@ExperimentalCoroutinesApi
public fun CoroutineDispatcher.asExecutor(): Executor =
    (this as? ExecutorCoroutineDispatcher)?.executor ?: CoroutineExecutor(this)

/**
 * Represents given executor as a [CoroutineDispatcher].
 * If the executor is a [CoroutineExecutor], its wrapped dispatcher is returned.
 */
@JvmName("from")
public fun Executor.asCoroutineDispatcher(): CoroutineDispatcher =
    (this as? CoroutineExecutor)?.dispatcher ?: ExecutorCoroutineDispatcherImpl(this)

/**
 * Represents given executor service as an [ExecutorCoroutineDispatcher].
 */
@JvmName("from")
public fun ExecutorService.asCoroutineDispatcher(): ExecutorCoroutineDispatcher =
    ExecutorCoroutineDispatcherImpl(this)
