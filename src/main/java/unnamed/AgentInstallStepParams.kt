/*
 * Holds one install-step report: a required stage name plus optional timing, attempt, command,
 * job, progress and error fields, each defaulting to null when not given.
 */
package unnamed

data class AgentInstallStepParams(
    val stage: String,
    val stageElapsedMs: Long? = null,
    val totalElapsedMs: Long? = null,
    val stageAttempt: Int? = null,
    val commandEvent: String? = null,
    val commandRequestId: String? = null,
    val jobId: String? = null,
    val jobState: String? = null,
    val currentStep: String? = null,
    val progress: Int? = null,
    val jobAttempt: Int? = null,
    val errorLayer: String? = null,
    val errorCode: String? = null,
    val upstreamErrorCode: String? = null,
    val retryable: Boolean? = null
)
