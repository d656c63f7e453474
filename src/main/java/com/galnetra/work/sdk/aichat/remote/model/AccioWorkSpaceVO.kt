/*
 * Converts a loosely typed JSON or map value into a workspace description. Any input that is not a
 * complete team space becomes the one shared personal value.
 */
package com.galnetra.work.sdk.aichat.remote.model

import androidx.annotation.Keep
import com.alibaba.fastjson.JSONObject

/**
 * Accio Work space: the personal space or a team space.
 */
@Keep
data class AccioWorkSpaceVO(
    val kind: SpaceKind,
    val teamId: String?,
    val teamName: String?,
    val role: SpaceRole?,
) {
    /**
     * Joins kind and team id with "#". The personal space has nothing after the "#".
     */
    val identity: String get() = "${kind.raw}#${teamId ?: ""}"
    val isTeamSpace: Boolean get() = kind == SpaceKind.TEAM

    companion object {
        private val PERSONAL = AccioWorkSpaceVO(
            kind = SpaceKind.PERSONAL,
            teamId = null,
            teamName = null,
            role = null,
        )

        /**
         * Returns PERSONAL for non-map input, a kind other than TEAM, or a missing or blank
         * teamId. A blank teamName becomes null, and role is passed through SpaceRole.fromRaw.
         */
        fun parse(source: Any?): AccioWorkSpaceVO {
            val raw = when (source) {
                is JSONObject -> source
                is Map<*, *> -> source
                else -> return PERSONAL
            }

            val kind = SpaceKind.fromRaw(raw["kind"]?.toString())
            if (kind != SpaceKind.TEAM) return PERSONAL

            val teamId = (raw["teamId"]?.toString())?.takeIf { it.isNotBlank() }
                ?: return PERSONAL

            return AccioWorkSpaceVO(
                kind = kind,
                teamId = teamId,
                teamName = raw["teamName"]?.toString()?.takeIf { it.isNotBlank() },
                role = SpaceRole.fromRaw(raw["role"]?.toString()),
            )
        }
    }
}
