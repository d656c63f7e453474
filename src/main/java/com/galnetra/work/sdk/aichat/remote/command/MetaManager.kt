/*
 * Wraps a remote API for agents, plugins, sessions and skills in suspend calls that return Kotlin
 * Result values. Every public method hands its work to trackedApi, which moves to the IO
 * dispatcher, opens a telemetry record and captures anything the work throws. Inside that work,
 * input is checked with requireValue, the api response goes through parseResponse, and one of the
 * parse helpers turns the returned body into a typed result. Failures raised inside the work
 * become RemoteCommandException and reach the caller as a failed Result rather than as a thrown
 * exception. The class keeps no mutable state beyond the injected api.
 */
package com.galnetra.work.sdk.aichat.remote.command

import com.galnetra.work.sdk.aichat.remote.model.MetaAgentCreateRequest
import com.galnetra.work.sdk.aichat.remote.model.MetaAgentUpdateRequest
import com.galnetra.work.sdk.aichat.remote.model.MetaQueryResult
import com.galnetra.work.sdk.aichat.remote.model.MetaRawQueryResult
import com.galnetra.work.sdk.aichat.remote.model.MetaSessionCreateRequest
import com.galnetra.work.sdk.aichat.remote.model.MetaSessionDTO
import com.galnetra.work.sdk.aichat.remote.model.MetaSessionUpdateRequest
import com.galnetra.work.sdk.aichat.remote.model.MetaVersionResult
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode
import com.galnetra.work.sdk.aichat.remote.telemetry.WorkTelemetry
import com.alibaba.fastjson.JSON
import com.alibaba.intl.android.mtop.MtopResponseWrapper
import kotlinx.coroutines.withContext
import org.json.JSONObject
import unnamed.MtopMetaApi
import unnamed.SdkConstants
import kotlinx.coroutines.Dispatchers

/**
 * The api parameter defaults to MtopMetaApi; passing another MetaApi swaps the transport, while
 * every request still adds SdkConstants.regionName as its last argument.
 */
class MetaManager(
    private val api: MetaApi = MtopMetaApi(),
) {
    private companion object {
        /**
         * Besides an empty or blank code, only this value of the body's "code" field passes the
         * check in parseResponse.
         */
        const val SUCCESS_CODE = "200"
    }

    /**
     * Query results keep the inner payload undecoded as a JSON string, next to a version number
     * and a hasUpdate flag; teamId defaults to "0", and version may be null and is passed to the
     * api as given.
     */
    suspend fun queryAgents(teamId: String = "0", version: String? = null): Result<MetaRawQueryResult> =
        trackedApi("meta.query_agents", "GET") {
            val body = parseResponse(api.queryAgents(teamId, version, SdkConstants.regionName), "Meta query agents failed")
            parseRawQueryResult(body)
        }

    suspend fun queryPlugins(teamId: String = "0", version: String? = null): Result<MetaRawQueryResult> =
        trackedApi("meta.query_plugins", "GET") {
            val body =
                parseResponse(api.queryPlugins(teamId, version, SdkConstants.regionName), "Meta query plugins failed")
            parseRawQueryResult(body)
        }

    /**
     * Unlike the other queries, sessions are decoded into a list of MetaSessionDTO through
     * parseQueryResult.
     */
    suspend fun querySessions(teamId: String = "0", version: String? = null): Result<MetaQueryResult<MetaSessionDTO>> =
        trackedApi("meta.query_sessions", "GET") {
            val body =
                parseResponse(api.querySessions(teamId, version, SdkConstants.regionName), "Meta query sessions failed")
            parseQueryResult(body, MetaSessionDTO::class.java)
        }

    suspend fun querySkills(teamId: String = "0", version: String? = null): Result<MetaRawQueryResult> =
        trackedApi("meta.query_skills", "GET") {
            val body = parseResponse(api.querySkills(teamId, version, SdkConstants.regionName), "Meta query skills failed")
            parseRawQueryResult(body)
        }

    suspend fun createAgent(request: MetaAgentCreateRequest): Result<JSONObject> =
        trackedApi("meta.create_agent", extra = mapOf("agentId" to request.agentId)) {
            // The check runs inside trackedApi, so a missing agentId still opens and finishes a
            // telemetry record and comes back as a failed Result with the INVALID_PARAMS code; the
            // extra map above may therefore carry a null agentId.
            requireValue(request.agentId, "agentId")
            val body = parseResponse(
                api.createAgent(
                    request.agentId,
                    request.teamId,
                    request.name,
                    request.avatar,
                    request.description,
                    request.source,
                    request.agentType,
                    request.templateId,
                    request.hubVisibility,
                    request.creator,
                    SdkConstants.regionName,
                ),
                "Meta create agent failed",
            )
            // A successful response with no "data" object yields an empty JSONObject rather than a
            // failure.
            body.optJSONObject("data") ?: JSONObject()
        }

    suspend fun updateAgent(request: MetaAgentUpdateRequest): Result<JSONObject> =
        trackedApi("meta.update_agent", extra = mapOf("agentId" to request.agentId)) {
            requireValue(request.agentId, "agentId")
            val body = parseResponse(
                api.updateAgent(
                    request.agentId,
                    request.teamId,
                    request.name,
                    request.avatar,
                    request.description,
                    request.source,
                    request.agentType,
                    request.templateId,
                    request.hubVisibility,
                    request.creator,
                    SdkConstants.regionName,
                ),
                "Meta update agent failed",
            )
            body.optJSONObject("data") ?: JSONObject()
        }

    /**
     * teamId comes first and has a default, so a caller relying on that default must pass agentId
     * by name.
     */
    suspend fun deleteAgent(teamId: String = "0", agentId: String): Result<MetaVersionResult> =
        trackedApi("meta.delete_agent", extra = mapOf("agentId" to agentId)) {
            requireValue(agentId, "agentId")
            val body = parseResponse(
                api.deleteAgent(teamId, agentId, SdkConstants.regionName),
                "Meta delete agent failed",
            )
            parseItem(body, MetaVersionResult::class.java, "Parse meta version failed")
        }

    /**
     * The sessionId doubles as the telemetry conversation id; numeric request fields are turned
     * into strings below, and nulls stay null.
     */
    suspend fun createSession(request: MetaSessionCreateRequest): Result<MetaSessionDTO> =
        trackedApi("meta.create_session", conversationId = request.sessionId) {
            requireValue(request.sessionId, "sessionId")
            val body = parseResponse(
                api.createSession(
                    request.sessionId,
                    request.teamId,
                    request.name,
                    request.type,
                    request.status,
                    request.refAgentId,
                    request.refAgentIcon,
                    request.refAgentName,
                    request.groupId,
                    request.pinned.toStringOrNull(),
                    request.state.toStringOrNull(),
                    request.archivedAtMs.toStringOrNull(),
                    request.imSourceMeta,
                    request.mode,
                    request.updatedAtMs.toStringOrNull(),
                    SdkConstants.regionName,
                ),
                "Meta create session failed",
            )
            parseItem(body, MetaSessionDTO::class.java, "Parse meta session failed")
        }

    /**
     * Sends fewer fields than createSession: type, the refAgent fields, groupId, imSourceMeta and
     * updatedAtMs are not passed.
     */
    suspend fun updateSession(request: MetaSessionUpdateRequest): Result<MetaSessionDTO> =
        trackedApi("meta.update_session", conversationId = request.sessionId) {
            requireValue(request.sessionId, "sessionId")
            val body = parseResponse(
                api.updateSession(
                    request.sessionId,
                    request.teamId,
                    request.name,
                    request.status,
                    request.pinned.toStringOrNull(),
                    request.state.toStringOrNull(),
                    request.archivedAtMs.toStringOrNull(),
                    request.mode,
                    SdkConstants.regionName,
                ),
                "Meta update session failed",
            )
            parseItem(body, MetaSessionDTO::class.java, "Parse meta session failed")
        }

    suspend fun deleteSession(teamId: String = "0", sessionId: String): Result<MetaVersionResult> =
        trackedApi("meta.delete_session", conversationId = sessionId) {
            requireValue(sessionId, "sessionId")
            val body = parseResponse(
                api.deleteSession(teamId, sessionId, SdkConstants.regionName),
                "Meta delete session failed",
            )
            parseItem(body, MetaVersionResult::class.java, "Parse meta version failed")
        }

    /**
     * Failure is checked in two layers, first the transport wrapper and then the business fields
     * inside its JSON body.
     */
    private fun parseResponse(response: MtopResponseWrapper?, message: String): JSONObject {
        // A null response gives the NETWORK_ERROR code with the given message; a failed response
        // gives its own retCode and retMsg, with the same fallbacks where those are null.
        if (response == null || !response.isApiSuccess) {
            throw RemoteCommandException(
                response?.retCode ?: RemoteErrorCode.NETWORK_ERROR.code,
                response?.retMsg ?: message,
            )
        }
        val data = response.dataJsonObject ?: JSONObject()
        // A body with no "success" key counts as successful, which leaves the decision to the code
        // check below.
        val success = data.optBoolean("success", true)
        val code = data.optString("code", "")
        // Worked cases: {"code":"200"} and {} both pass; {"code":"500"} throws with code "500";
        // {"success":false} with no code throws with the EXECUTION_ERROR code and the body's
        // "message", or the given message when that is missing.
        if (!success || (!code.isNullOrBlank() && code != SUCCESS_CODE)) {
            throw RemoteCommandException(
                code.ifBlank { RemoteErrorCode.EXECUTION_ERROR.code },
                data.optString("message", message),
            )
        }
        return data
    }

    /**
     * Expects body.data to be an object holding its own version, data and hasUpdate; a missing
     * version reads as 0 and a missing hasUpdate as false, while a missing inner data gives a null
     * dataJson.
     */
    private fun parseRawQueryResult(body: JSONObject): MetaRawQueryResult {
        val data = body.optJSONObject("data") ?: throw RemoteCommandException(
            RemoteErrorCode.EXECUTION_ERROR.code,
            "Parse meta query failed",
        )
        return MetaRawQueryResult(
            version = data.optLong("version", 0L),
            dataJson = data.opt("data")?.toString(),
            hasUpdate = data.optBoolean("hasUpdate", false),
        )
    }

    private fun <T> parseQueryResult(body: JSONObject, clazz: Class<T>): MetaQueryResult<T> {
        val data = body.optJSONObject("data") ?: throw RemoteCommandException(
            RemoteErrorCode.EXECUTION_ERROR.code,
            "Parse meta query failed",
        )
        val raw = data.opt("data")
        // When the inner "data" key is absent the list is null rather than empty; when it is
        // present, its text is parsed by fastjson as an array of clazz, and a null parse result
        // becomes an empty list.
        val list = raw?.let { JSON.parseArray(it.toString(), clazz) ?: emptyList() }
        return MetaQueryResult(
            version = data.optLong("version", 0L),
            data = list,
            hasUpdate = data.optBoolean("hasUpdate", false),
        )
    }

    /**
     * Unlike the query parsers, this reads the item straight from body.data and converts it
     * through its string form with fastjson; a missing value and a null parse both raise an error
     * with the given message.
     */
    private fun <T> parseItem(body: JSONObject, clazz: Class<T>, message: String): T {
        val raw = body.opt("data") ?: throw RemoteCommandException(
            RemoteErrorCode.EXECUTION_ERROR.code,
            message,
        )
        return JSON.parseObject(raw.toString(), clazz) ?: throw RemoteCommandException(
            RemoteErrorCode.EXECUTION_ERROR.code,
            message,
        )
    }

    /**
     * Rejects null, empty and whitespace-only values.
     */
    private fun requireValue(value: String?, name: String) {
        if (value.isNullOrBlank()) {
            throw RemoteCommandException(
                RemoteErrorCode.INVALID_PARAMS.code,
                "$name is required"
            )
        }
    }

    /**
     * Lets the numeric request fields go to the api as strings while keeping null as null.
     */
    private fun Number?.toStringOrNull(): String? = this?.toString()

    // Runs the blocking call off the caller's thread and reports it to telemetry.
    private suspend fun <T> trackedApi(
        apiName: String,
        method: String = "POST",
        conversationId: String? = null,
        extra: Map<String, Any?> = emptyMap(),
        block: () -> T,
    ): Result<T> {
        // The block does not suspend, so each api call holds an IO thread for its whole duration.
        return withContext(Dispatchers.IO) {
            val call = WorkTelemetry.beginRequest(
                apiName = apiName,
                transport = "mtop",
                method = method,
                conversationId = conversationId,
                extra = extra,
            )
            // runCatching captures every Throwable from the block, including the
            // RemoteCommandException raised by the helpers, so the error is recorded and returned
            // instead of propagating.
            val result = runCatching { block() }
            // finish receives the Result whether it succeeded or failed, so each beginRequest that
            // returns is matched by one finish call.
            call.finish(result)
            result
        }
    }
}
