/*
 * True only when a local data source exists and reports this prefetch as fresh.
 */
package com.galnetra.work.sdk.aichat.store

internal fun hasPrefetchedHistory(
    namespace: String,
    cid: String,
    updatedAt: Long
): Boolean =
    ConversationRepository.localDataSource?.isPrefetchFresh(namespace, cid, updatedAt) == true
