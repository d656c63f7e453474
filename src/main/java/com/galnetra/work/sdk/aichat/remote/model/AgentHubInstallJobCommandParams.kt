/*
 * Builds the request parameter maps for starting an AgentHub install job and for polling its
 * status. Required values are checked with require, so bad input throws IllegalArgumentException
 * before any map is built. Optional values are left out of the map rather than sent as null or
 * blank.
 */
package com.galnetra.work.sdk.aichat.remote.model

internal object AgentHubInstallJobCommandParams {
    /**
     * Anchored 8-4-4-4-12 hex groups in either case. For example,
     * "123e4567-e89b-12d3-a456-426614174000" matches and "job-1" does not.
     */
    private val UUID_JOB_ID = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
    )

    fun start(
        packageCode: String,
        versionNo: String? = null,
        requestKey: String,
        campaignId: String? = null,
        src: String? = null,
        locale: String? = null,
        targetAgent: AgentInstallTargetMeta? = null,
        flowId: String? = null,
        installAttemptId: String? = null,
        retryFailedJob: Boolean? = null,
    ): Map<String, Any> {
        require(packageCode.isNotBlank()) { "packageCode must not be blank" }
        require(requestKey.isNotBlank()) { "requestKey must not be blank" }
        // Keys keep insertion order: packageCode, then requestKey, then whichever optional keys
        // are present.
        return buildMap {
            put("packageCode", packageCode)
            put("requestKey", requestKey)
            if (!versionNo.isNullOrBlank()) {
                put("versionNo", versionNo)
            }
            if (!campaignId.isNullOrBlank()) {
                put("campaignId", campaignId)
            }
            if (!src.isNullOrBlank()) {
                put("src", src)
            }
            if (!locale.isNullOrBlank()) {
                put("locale", locale)
            }
            if (!flowId.isNullOrBlank()) {
                put("flowId", flowId)
            }
            if (!installAttemptId.isNullOrBlank()) {
                put("installAttemptId", installAttemptId)
            }
            // False is still sent; only null omits the key.
            if (retryFailedJob != null) {
                put("retryFailedJob", retryFailedJob)
            }
            // targetAgent is dropped entirely when businessId is blank. Its other fields are
            // nested only when non-blank.
            if (targetAgent != null && targetAgent.businessId.isNotBlank()) {
                put(
                    "targetAgent",
                    buildMap {
                        put("businessId", targetAgent.businessId)
                        targetAgent.name?.takeIf { it.isNotBlank() }?.let { put("name", it) }
                        targetAgent.manifestClass?.takeIf { it.isNotBlank() }?.let { put("manifestClass", it) }
                        targetAgent.manifestVersion?.takeIf { it.isNotBlank() }?.let { put("manifestVersion", it) }
                    },
                )
            }
        }
    }

    fun status(jobId: String): Map<String, Any> {
        require(UUID_JOB_ID.matches(jobId)) { "jobId must be a valid UUID" }
        return mapOf("jobId" to jobId)
    }
}
