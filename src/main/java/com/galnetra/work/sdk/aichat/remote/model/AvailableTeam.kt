package com.galnetra.work.sdk.aichat.remote.model

data class AvailableTeam(
    val teamId: String,
    val termCode: String,
    val teamName: String,
    val teamShortName: String,
    val teamIcon: String?,
    val role: String,
    val planId: String?
) {
    /** Team App space represented by this membership row. */
    val identity: AppSpaceId
        get() = AppSpaceId.team(teamId)
}
