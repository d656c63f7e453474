/*
 * Outcome codes for FeatureCacheStore.write: one success value and four rejection reasons.
 */
package com.galnetra.work.feature.cache

enum class FeatureCacheWriteResult {
    WRITTEN,
    SOURCE_NOT_PERSISTABLE,
    ENTRY_OVERSIZE,
    INVALID_PAYLOAD,
    STORE_UNAVAILABLE,
}
