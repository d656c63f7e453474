package com.galnetra.work.sdk.aichat.remote.model

import androidx.annotation.Keep

/** The failure an install job reports: its code, text, and whether trying again may help. */
@Keep
class AgentHubInstallError {
    var code: String? = null
    var message: String? = null
    var retryable: Boolean? = null
}
