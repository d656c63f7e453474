/*
 * Models an App space as either the single personal space or a team keyed by a trimmed team ID.
 * Equality, hashing and toString all derive from stableKey.
 */
package com.galnetra.work.sdk.aichat.remote.model

/** Identity of a personal or team App space. */
class AppSpaceId private constructor(
    val kind: SpaceKind,
    val teamId: String?
) {
    /** Stable string form of this identity, also used for equality. */
    val stableKey: String
        get() = if (kind == SpaceKind.PERSONAL) "personal" else "team:$teamId"

    override fun equals(other: Any?): Boolean =
        other is AppSpaceId && stableKey == other.stableKey

    override fun hashCode(): Int = stableKey.hashCode()

    override fun toString(): String = stableKey

    companion object {
        val Personal: AppSpaceId = AppSpaceId(SpaceKind.PERSONAL, null)

        val personal: AppSpaceId
            @JvmName("personalSpace") get() = Personal

        /**
         * Trimming happens before validation, so " t1 " and "t1" give equal identities keyed
         * team:t1, and a whitespace-only ID is rejected.
         */
        fun team(teamId: String): AppSpaceId {
            val normalized = teamId.trim()
            require(normalized.isNotEmpty()) { "teamId is blank" }
            return AppSpaceId(SpaceKind.TEAM, normalized)
        }
    }
}
