/*
 * Parsed space identity with optional account, storage key, team name and role text.
 */
package com.galnetra.work.sdk.aichat.remote.model

data class RemoteSpaceSnapshot(
    val identity: AppSpaceId,
    val accountId: String?,
    val storageKey: String?,
    val teamName: String?,
    val role: String?,
)
