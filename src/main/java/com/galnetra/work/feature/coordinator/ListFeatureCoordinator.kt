/*
 * Runs deduplicated refreshes of decoded lists per cache key: one deferred per key runs
 * performRefresh, which may publish cached items first, then either parks the refresh while VPS is
 * inactive (optionally serving meta data) or runs the command and writes its payload back to the
 * cache. Each state write goes through stateStore with the generation read at the start of the run
 * and is skipped when isRequestCurrent reports the request stale. The lock guards only the
 * in-flight map; removeAccount, sync and clear drop matching entries under it and cancel their
 * deferreds afterwards.
 */
package com.galnetra.work.feature.coordinator

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.feature.FeatureLinkType
import com.galnetra.work.feature.FeatureSource
import com.galnetra.work.feature.cache.FeatureCacheStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import unnamed.FeatureCache
import unnamed.FeatureCacheEntry
import unnamed.FeatureCacheKey
import unnamed.FeatureResult
import unnamed.FeatureStateStore
import kotlinx.coroutines.SupervisorJob
import unnamed.PayloadItems
import unnamed.ResourceState
import kotlinx.coroutines.Dispatchers

/**
 * Coordinates generic feature cache reads, validated state writes, and stale cancellation.
 */
class ListFeatureCoordinator<T>(
    private val cacheStore: FeatureCacheStore,
    private val stateStore: FeatureStateStore,
    private val pendingRegistry: PendingFeatureRefreshRegistry,
    private val schemaVersion: Int,
    private val decode: (ByteArray) -> List<T>?,
    private val clock: () -> Long = System::currentTimeMillis,
    private val requestScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    /**
     * Keeps the full key next to the deferred so the cancel methods can filter by account and link
     * type, while the map itself is keyed only by the cacheKey string.
     */
    private class InFlightRequest<T>(
        val key: FeatureCacheKey,
        val deferred: Deferred<FeatureResult<T>>,
    )

    private val lock = Any()
    /**
     * Guarded by lock; holds at most one request per cacheKey and is emptied by the completion
     * handler or by the three cancel methods.
     */
    private val inFlight = mutableMapOf<String, InFlightRequest<T>>()

    fun removeAccount(accountKey: String) {
        val removed = synchronized(lock) {
            // filter copies matches into a new list, so removing from the map inside onEach never
            // iterates the map while it changes.
            inFlight.values
                .filter { it.key.accountKey == accountKey }
                .onEach { inFlight.remove(it.key.cacheKey) }
        }
        /**
         * Cancellation runs after the lock is released; the completion handler then finds its
         * entry already gone and leaves the map alone.
         */
        removed.forEach { it.deferred.cancel() }
    }

    /**
     * Cancels the in-flight requests of [linkType]'s scopes after the stores were wiped, so none of
     * them writes its result back into the emptied caches.
     */
    fun sync(linkType: RcLinkType) {
        val removed = synchronized(lock) {
            // Matching is by enum name because the key holds a FeatureLinkType while the argument
            // is an RcLinkType.
            inFlight.values
                .filter { it.key.linkType.name == linkType.name }
                .onEach { inFlight.remove(it.key.cacheKey) }
        }
        removed.forEach { it.deferred.cancel() }
    }

    fun clear() {
        val removed = synchronized(lock) {
            // toList snapshots the values before clear, so the cancel loop still sees every
            // removed request.
            inFlight.values.toList().also { inFlight.clear() }
        }
        removed.forEach { it.deferred.cancel() }
    }

    suspend fun cacheResult(
        key: FeatureCacheKey,
        items: List<T>,
        rawPayload: ByteArray,
        source: FeatureSource = FeatureSource.COMMAND,
    ) {
        // The publish is never treated as stale and has no compatibility callback; the cache write
        // below happens whether or not stateStore accepts the state.
        val generation = stateStore.getVersion(key)
        publish(key, generation, items, source, isLoading = false, isRequestCurrent = { true }) { _, _ -> }
        // One clock reading fills both timestamp fields of the entry.
        val timestamp = clock()
        cacheStore.write(
            key,
            FeatureCacheEntry(schemaVersion, source, rawPayload, timestamp, timestamp),
        )
    }

    private suspend fun performRefresh(
        key: FeatureCacheKey,
        isVpsActive: () -> Boolean,
        metaAllowed: Boolean,
        authoritativeSource: FeatureSource,
        command: suspend () -> Result<PayloadItems<T>>,
        meta: (suspend () -> Result<PayloadItems<T>>)?,
        isRequestCurrent: () -> Boolean,
        pendingRefresh: (suspend () -> Boolean)?,
        onCachePublished: (ByteArray) -> Unit,
        onCommandPublished: (ByteArray) -> Unit,
        clearPendingOnCommandSuccess: Boolean,
        publishCompatibilityState: (List<T>, FeatureSource) -> Unit,
        registerPending: Boolean,
    ): FeatureResult<T> {
        // A stale request returns before touching the state or cache stores.
        if (!isRequestCurrent()) {
            FeatureCache.logEvent("stale_result_discarded", key, error = FeatureStaleResultException())
            return FeatureResult(null, null, false, FeatureStaleResultException())
        }

        val generation = stateStore.getVersion(key)
        val snapshot = stateStore.snapshotOrNull<List<T>>(key)
        var visibleItems = snapshot?.value
        var visibleSource = snapshot?.source
        // Marks the key as loading while keeping whatever the snapshot already showed, so
        // observers keep the old list during the refresh.
        updateState(key, generation, visibleItems, visibleSource, isLoading = true, error = null, isRequestCurrent = isRequestCurrent)

        // The elvis applies only when decode returns null, since the inner let otherwise yields
        // Unit; an undecodable payload is removed so the next read misses instead of failing
        // again.
        cacheStore.read(key, schemaVersion)?.let { cached ->
            decode(cached.payload)?.let { cachedItems ->
                if (publish(key, generation, cachedItems, FeatureSource.CACHE, true, isRequestCurrent, publishCompatibilityState)) {
                    // visibleItems and visibleSource track what was last accepted, and later
                    // branches fall back to them on failure or while parked.
                    visibleItems = cachedItems
                    visibleSource = FeatureSource.CACHE
                    onCachePublished(cached.payload)
                }
            } ?: cacheStore.remove(key)
        }

        if (key.linkType == FeatureLinkType.VPS && !isVpsActive()) {
            // Without an active VPS the refresh is parked until the command source becomes available.
            val registered = if (registerPending) {
                // The parked call passes null for pendingRefresh and false for registerPending, so
                // running it later cannot park it a second time; it reports success when its
                // result has no error.
                pendingRefresh ?: suspend {
                    performRefresh(
                        key,
                        isVpsActive,
                        metaAllowed,
                        authoritativeSource,
                        command,
                        meta,
                        isRequestCurrent,
                        null,
                        onCachePublished,
                        onCommandPublished,
                        clearPendingOnCommandSuccess,
                        publishCompatibilityState,
                        false,
                    ).error == null
                }
            } else {
                null
            }
            if (registered != null) pendingRegistry.register(key, registered)
            // Example: VPS inactive and the cache held three items, so the run ends with those
            // three items and no error, and the meta source is not queried.
            visibleItems?.let { items ->
                updateState(key, generation, items, visibleSource, isLoading = false, error = null, isRequestCurrent = isRequestCurrent)
                return FeatureResult(items, visibleSource, false, null)
            }
            // Nothing to show and no meta source allowed, so the state records the waiting
            // exception with loading cleared.
            if (!metaAllowed || meta == null) {
                val exception = FeatureUnavailableException("VPS feature is waiting for ACTIVE command source")
                updateState(
                    key,
                    generation,
                    visibleItems,
                    visibleSource,
                    isLoading = false,
                    error = exception,
                    isRequestCurrent,
                )
                return FeatureResult(null, null, false, exception)
            }
            val metaResult = meta()
            val metaValue = metaResult.getOrNull()
            if (metaValue != null) {
                // A rejected meta publish is reported as stale, and no cache write happens on this
                // path.
                return if (publish(key, generation, metaValue.items, FeatureSource.META, false, isRequestCurrent, publishCompatibilityState)) {
                    FeatureResult(metaValue.items, FeatureSource.META, false, null)
                } else {
                    FeatureResult(null, null, false, FeatureStaleResultException())
                }
            }
            updateState(
                key,
                generation,
                visibleItems,
                visibleSource,
                isLoading = false,
                error = metaResult.exceptionOrNull(),
                isRequestCurrent,
            )
            return FeatureResult(null, null, false, metaResult.exceptionOrNull())
        }

        val commandResult = command()
        val commandValue = commandResult.getOrNull()
        if (commandValue != null) {
            // If the state store rejects the command result, the cache is left unwritten and any
            // pending registration stays.
            if (!publish(key, generation, commandValue.items, authoritativeSource, false, isRequestCurrent, publishCompatibilityState)) {
                FeatureCache.logEvent("stale_result_discarded", key, authoritativeSource)
                return FeatureResult(null, null, false, FeatureStaleResultException())
            }
            val timestamp = clock()
            // Only an accepted command result is written to the cache, tagged with
            // authoritativeSource rather than COMMAND.
            cacheStore.write(
                key,
                FeatureCacheEntry(schemaVersion, authoritativeSource, commandValue.rawPayload, timestamp, timestamp),
            )
            if (clearPendingOnCommandSuccess) pendingRegistry.unregister(key)
            onCommandPublished(commandValue.rawPayload)
            FeatureCache.logEvent(
                "feature_command_refresh_success",
                key,
                authoritativeSource,
                commandValue.items.size,
                commandValue.rawPayload.size.toLong(),
            )
            // Only this return sets the third argument to true; every other path passes false.
            return FeatureResult(commandValue.items, authoritativeSource, true, null)
        }

        // A substitute exception is used if the failed result carries none.
        val commandException = commandResult.exceptionOrNull()
            ?: FeatureUnavailableException("Feature command failed")
        FeatureCache.logEvent("feature_command_refresh_failure", key, authoritativeSource, error = commandException)
        updateState(key, generation, visibleItems, visibleSource, isLoading = false, error = commandException, isRequestCurrent)
        // With earlier items still visible the caller receives them together with the command
        // error.
        visibleItems?.let {
            return FeatureResult(it, visibleSource, false, commandException)
        }
        return FeatureResult(null, null, false, commandException)
    }

    private fun publish(
        key: FeatureCacheKey,
        generation: Long,
        items: List<T>,
        source: FeatureSource,
        isLoading: Boolean,
        isRequestCurrent: () -> Boolean,
        publishCompatibilityState: (List<T>, FeatureSource) -> Unit,
    ): Boolean {
        // Stale requests publish nothing and trigger neither the log nor the callback.
        if (!isRequestCurrent()) return false
        val accepted =
            stateStore.update(
                key,
                ResourceState(
                    value = items,
                    source = source,
                    updatedAt = clock(),
                    loading = isLoading,
                    error = null,
                    generation = generation,
                ),
            )
        if (accepted) {
            // The event name comes from the source, for example CACHE gives
            // "feature_source_cache".
            FeatureCache.logEvent("feature_source_${source.name.lowercase()}", key, source, itemCount = items.size)
            // The compatibility callback fires only after stateStore accepts the state.
            publishCompatibilityState(items, source)
        }
        return accepted
    }

    private fun updateState(
        key: FeatureCacheKey,
        generation: Long,
        value: List<T>?,
        source: FeatureSource?,
        isLoading: Boolean,
        error: Throwable?,
        isRequestCurrent: () -> Boolean,
    ): Boolean {
        // Unlike publish, this carries an error and a possibly null value or source, and writes no
        // log and calls no callback.
        if (!isRequestCurrent()) return false
        return stateStore.update(
            key,
            ResourceState(
                value = value,
                source = source,
                updatedAt = clock(),
                loading = isLoading,
                error = error,
                generation = generation,
            ),
        )
    }

    suspend fun refresh(
        key: FeatureCacheKey,
        isVpsActive: () -> Boolean,
        metaAllowed: Boolean,
        authoritativeSource: FeatureSource,
        command: suspend () -> Result<PayloadItems<T>>,
        meta: (suspend () -> Result<PayloadItems<T>>)?,
        isRequestCurrent: () -> Boolean = { true },
        fallbackToCacheOnCommandFailure: Boolean = true,
        pendingRefresh: (suspend () -> Boolean)? = null,
        publishCompatibilityState: (List<T>, FeatureSource) -> Unit,
    ): Result<List<T>> {
        // onCachePublished, onCommandPublished and clearPendingOnCommandSuccess keep their
        // defaults on this path.
        val result = refreshDetailed(
            key = key,
            isVpsActive = isVpsActive,
            metaAllowed = metaAllowed,
            authoritativeSource = authoritativeSource,
            command = command,
            meta = meta,
            isRequestCurrent = isRequestCurrent,
            pendingRefresh = pendingRefresh,
            publishCompatibilityState = publishCompatibilityState,
        )
        return result.toResult(fallbackToCacheOnCommandFailure)
    }

    suspend fun refreshDetailed(
        key: FeatureCacheKey,
        isVpsActive: () -> Boolean,
        metaAllowed: Boolean,
        authoritativeSource: FeatureSource,
        command: suspend () -> Result<PayloadItems<T>>,
        meta: (suspend () -> Result<PayloadItems<T>>)?,
        isRequestCurrent: () -> Boolean = { true },
        pendingRefresh: (suspend () -> Boolean)? = null,
        onCachePublished: (ByteArray) -> Unit = {},
        onCommandPublished: (ByteArray) -> Unit = {},
        clearPendingOnCommandSuccess: Boolean = true,
        publishCompatibilityState: (List<T>, FeatureSource) -> Unit,
    ): FeatureResult<T> {
        // Requests for the same cache key share a single in-flight deferred.
        val (deferred, shouldStart) = synchronized(lock) {
            // A second caller with the same cacheKey awaits the first caller's deferred; its own
            // command, meta and isRequestCurrent lambdas are not used.
            val existing = inFlight[key.cacheKey]
            if (existing != null) {
                existing.deferred to false
            } else {
                // LAZY start keeps the body from running until the map entry and completion
                // handler are in place; it starts outside the lock.
                val deferred = requestScope.async(start = CoroutineStart.LAZY) {
                    performRefresh(
                        key,
                        isVpsActive,
                        metaAllowed,
                        authoritativeSource,
                        command,
                        meta,
                        isRequestCurrent,
                        pendingRefresh,
                        onCachePublished,
                        onCommandPublished,
                        clearPendingOnCommandSuccess,
                        publishCompatibilityState,
                        true,
                    )
                }
                val request = InFlightRequest(key, deferred)
                inFlight[key.cacheKey] = request
                // Runs on success, failure or cancellation, so a finished request never blocks
                // later refreshes of its key.
                deferred.invokeOnCompletion {
                    synchronized(lock) {
                        // The identity check leaves a newer request under the same key untouched
                        // if it replaced this one.
                        if (inFlight[key.cacheKey] === request) inFlight.remove(key.cacheKey)
                    }
                }
                deferred to true
            }
        }
        // Only the creating caller starts the deferred; calling start on an already started one
        // has no effect anyway.
        if (shouldStart) deferred.start()
        // If a cancel method cancelled the deferred, await throws CancellationException to every
        // waiting caller.
        return deferred.await()
    }
}
