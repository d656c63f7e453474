/*
 * Fetches the list of available teams over mtop and wraps the request in a telemetry span. On
 * success the span is finished with the team count. A missing or unsuccessful response, or a
 * payload without a team array, raises IllegalStateException. Any failure is reported as
 * TEAMS_FAILED before being rethrown.
 */
package unnamed

import com.galnetra.work.sdk.aichat.remote.model.AvailableTeam
import com.galnetra.work.sdk.aichat.remote.model.SpacePayloadParser
import com.galnetra.work.sdk.aichat.remote.telemetry.WorkTelemetry
import com.alibaba.fastjson.JSON
import com.alibaba.intl.android.mtop.MtopResponseWrapper

class TeamCatalogLoader {
    fun loadTeams(): List<AvailableTeam> {
        val span = WorkTelemetry.beginRequest(
            "mtop.alibaba.phoenix.gateway.business.teams",
            transport = "mtop",
            method = "POST"
        )
        try {
            val wrapper: MtopResponseWrapper? = TeamsApiWorker().getTeams()
            if (wrapper == null || !wrapper.isApiSuccess) {
                // Uses the server's retMsg when present; a null wrapper gets the fixed message.
                throw IllegalStateException(wrapper?.retMsg ?: "Team catalog unavailable")
            }

            // A null data string hands null to the parser; a null result becomes an error.
            val teams = SpacePayloadParser.teams(wrapper.dataAsJsonString?.let { JSON.parse(it) })
                ?: throw IllegalStateException("Team catalog returned no team array")

            span.finish(
                result = Result.success(teams),
                extra = mapOf("teamCount" to teams.size)
            )
            return teams
        } catch (error: Throwable) {
            // Catches Throwable, so an exception thrown from span.finish also lands here.
            span.reportFailure("TEAMS_FAILED", null)
            throw error
        }
    }
}
