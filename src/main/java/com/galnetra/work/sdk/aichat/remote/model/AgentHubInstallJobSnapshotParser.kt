/*
 * Turns an untyped install result into an AgentHubInstallJobSnapshot through a fastjson
 * serialize-then-parse round trip. It rejects a null result and any snapshot whose jobId or state
 * is blank.
 */
package com.galnetra.work.sdk.aichat.remote.model

import com.alibaba.fastjson.JSON

object AgentHubInstallJobSnapshotParser {
    fun parse(result: Any?): AgentHubInstallJobSnapshot {
        if (result == null) throw IllegalArgumentException("Agent install response result is missing")
        val snapshot = try {
            JSON.parseObject(
                JSON.toJSONString(result),
                AgentHubInstallJobSnapshot::class.java
            ) ?: throw IllegalArgumentException("Agent install response is empty")
        } catch (cause: Throwable) {
            // This also catches the empty-response exception thrown above, so every failure in the
            // round trip surfaces as this message with the cause kept.
            throw IllegalArgumentException("Invalid agent install response", cause)
        }
        if (snapshot.jobId.isBlank()) throw IllegalArgumentException("Agent install response jobId is missing")
        if (snapshot.state.isBlank()) throw IllegalArgumentException("Agent install response state is missing")
        return snapshot
    }
}
