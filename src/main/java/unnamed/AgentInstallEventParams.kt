package unnamed

import com.galnetra.work.agentinstall.AgentInstallCampaign

/** The analytics fields agent-install events carry. Blank values go out as null. */
object AgentInstallEventParams {
    /**
     * The campaign's fields for one install flow: source, campaign, biz type and target, plus the
     * install attempt (null before one starts), its retry ordinal and how the target was resolved.
     */
    fun buildAnalyticsParams(
        flowId: String,
        installAttemptId: String?,
        campaign: AgentInstallCampaign,
        retryOrdinal: Int = 0,
        resolutionSource: String? = null,
    ): Map<String, String?> = mapOf(
        "schemaVersion" to "2.0",
        "flowId" to flowId,
        "src" to campaign.requestSourceId.takeIf(String::isNotBlank),
        "campaignId" to campaign.campaignId.takeIf(String::isNotBlank),
        "bizType" to campaign.bizType.takeIf(String::isNotBlank),
        "targetName" to campaign.targetName?.takeIf(String::isNotBlank),
        "terminalType" to "vps",
        "installAttemptId" to installAttemptId?.takeIf(String::isNotBlank),
        "retryOrdinal" to retryOrdinal.toString(),
        "resolutionSource" to resolutionSource?.takeIf(String::isNotBlank),
    )

    /** One install stage's fields; the ones the stage did not set go out as null. */
    fun toAnalyticsParams(step: AgentInstallStepParams): Map<String, String?> = mapOf(
        "stage" to step.stage,
        "stageElapsedMs" to step.stageElapsedMs?.toString(),
        "totalElapsedMs" to step.totalElapsedMs?.toString(),
        "stageAttempt" to step.stageAttempt?.toString(),
        "commandEvent" to step.commandEvent?.takeIf(String::isNotBlank),
        "commandRequestId" to step.commandRequestId?.takeIf(String::isNotBlank),
        "jobId" to step.jobId?.takeIf(String::isNotBlank),
        "jobState" to step.jobState?.takeIf(String::isNotBlank),
        "currentStep" to step.currentStep?.takeIf(String::isNotBlank),
        "progress" to step.progress?.toString(),
        "jobAttempt" to step.jobAttempt?.toString(),
        "errorLayer" to step.errorLayer?.takeIf(String::isNotBlank),
        "errorCode" to step.errorCode?.takeIf(String::isNotBlank),
        "upstreamErrorCode" to step.upstreamErrorCode?.takeIf(String::isNotBlank),
        "retryable" to step.retryable?.toString(),
    )
}
