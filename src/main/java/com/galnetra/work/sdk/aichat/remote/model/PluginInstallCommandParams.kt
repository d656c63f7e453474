/*
 * Builds parameter maps for starting a plugin install and for querying a job's status. Both
 * methods reject blank required inputs before building anything.
 */
package com.galnetra.work.sdk.aichat.remote.model

object PluginInstallCommandParams {

  fun start(
    pluginCode: String,
    requestKey: String,
    campaignId: String,
    src: String,
    locale: String,
    flowId: String? = null,
    installAttemptId: String? = null,
  ): Map<String, Any?> {
    // Each require throws IllegalArgumentException on empty or whitespace-only input, so no map is
    // built with a blank required value.
    require(pluginCode.isNotBlank()) { "pluginCode must not be blank" }
    require(requestKey.isNotBlank()) { "requestKey must not be blank" }
    require(campaignId.isNotBlank()) { "campaignId must not be blank" }
    require(src.isNotBlank()) { "src must not be blank" }
    require(locale.isNotBlank()) { "locale must not be blank" }

    return buildMap {
      put("pluginCode", pluginCode)
      put("sourceType", "remote")
      put("requestKey", requestKey)
      put("campaignId", campaignId)
      put("src", src)
      put("locale", locale)
      // Null or blank optional ids are left out of the map rather than sent as empty strings.
      flowId?.takeIf(String::isNotBlank)?.let { put("flowId", it) }
      installAttemptId?.takeIf(String::isNotBlank)?.let { put("installAttemptId", it) }
      // targetAgent is always present, with every field explicitly null.
      put(
        "targetAgent",
        mapOf(
          "id" to null,
          "templateId" to null,
          "agentType" to null,
          "name" to null,
        )
      )
      // Every client capability flag is sent as false.
      put(
        "clientCapabilities",
        mapOf(
          "connectorAuth" to false,
          "mcpOAuth" to false,
          "presetAutomations" to false,
        )
      )
    }
  }

  fun status(jobId: String): Map<String, Any?> {
    require(jobId.isNotBlank()) { "jobId must not be blank" }
    return mapOf("jobId" to jobId)
  }
}
