/*
 * Converts an untyped result into a PluginInstallSnapshot by writing it to JSON and reading it
 * back, then checks required fields.
 */
package com.galnetra.work.sdk.aichat.remote.model

import com.alibaba.fastjson.JSON

object PluginInstallSnapshotParser {

  fun parse(result: Any?): PluginInstallSnapshot {
    requireNotNull(result) { "Plugin install response result is missing" }

    // The empty-response exception is thrown inside runCatching, so it is caught and rethrown as
    // the cause of "Invalid plugin install response".
    val snapshot = runCatching {
      JSON.parseObject(JSON.toJSONString(result), PluginInstallSnapshot::class.java)
        ?: throw IllegalArgumentException("Plugin install response is empty")
    }.getOrElse { error ->
      throw IllegalArgumentException("Invalid plugin install response", error)
    }

    // Fails when jobId or state was absent from the JSON, since both then keep their empty
    // defaults.
    require(snapshot.jobId.isNotBlank()) { "Plugin install response jobId is missing" }
    require(snapshot.state.isNotBlank()) { "Plugin install response state is missing" }
    return snapshot
  }
}
