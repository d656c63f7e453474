/*
 * Mutable snapshot of one install job. jobId and state default to empty strings, every other field
 * defaults to null, and each field is set after the no-argument construction.
 */
package com.galnetra.work.sdk.aichat.remote.model

import androidx.annotation.Keep

/**
 * AgentHub install-job snapshot.
 */
@Keep
class AgentHubInstallJobSnapshot {
    var jobId: String = ""
    var state: String = ""
    var attempt: Int? = null
    var currentStep: String? = null
    var agentId: String? = null
    var packageCode: String? = null
    var versionNo: String? = null
    var progress: Int? = null
    var error: AgentHubInstallError? = null
    var installAttemptId: String? = null
    var flowId: String? = null
}
