/*
 * A keep-annotated model naming an install target by business ID, with optional manifest details.
 */
package com.galnetra.work.sdk.aichat.remote.model

import androidx.annotation.Keep

@Keep
class AgentInstallTargetMeta(
    var businessId: String = "",
    var name: String? = null,
    var manifestClass: String? = null,
    var manifestVersion: String? = null
)
