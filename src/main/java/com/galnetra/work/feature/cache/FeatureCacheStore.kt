/*
 * Suspending storage for feature cache entries keyed by FeatureCacheKey. Reads take a schema
 * version, writes return an outcome code, and removal works per key, per account or for
 * everything.
 */
package com.galnetra.work.feature.cache

import unnamed.CacheStats
import unnamed.FeatureCacheEntry
import unnamed.FeatureCacheKey
import unnamed.RemovalStats

interface FeatureCacheStore {
    suspend fun read(
        key: FeatureCacheKey,
        schemaVersion: Int,
    ): FeatureCacheEntry?

    suspend fun write(
        key: FeatureCacheKey,
        entry: FeatureCacheEntry,
    ): FeatureCacheWriteResult

    suspend fun remove(key: FeatureCacheKey)

    suspend fun clearAccount(accountKey: String)

    suspend fun clearAll()

    /**
     * Both scope arguments default to null, and the outcome is reported as RemovalStats.
     */
    suspend fun trim(
        currentAccountKey: String? = null,
        currentEnvironmentKey: String? = null,
    ): RemovalStats

    suspend fun stats(
        accountKey: String? = null,
    ): CacheStats
}
