/*
 * Mutable holder for an install job's state, filled from JSON by PluginInstallSnapshotParser.
 */
package com.galnetra.work.sdk.aichat.remote.model

import androidx.annotation.Keep

@Keep
class PluginInstallSnapshot {
  /**
   * jobId and state default to empty strings, and the parser rejects a snapshot where either stays
   * blank.
   */
  var jobId: String = ""
  var state: String = ""
  var progress: Int? = null
  var currentStep: String? = null
  var attempt: Int? = null
  var error: PluginInstallError? = null
  var pluginId: String? = null
  var createdAgentIds: List<String>? = null
  var primaryAgentId: String? = null
  var flowId: String? = null
  var installAttemptId: String? = null
}
