/*
 * Describes one display segment, positioned by a Double order value.
 */
package com.galnetra.work.sdk.aichat.model

data class MessageDisplaySegmentModel(
    val id: String,
    val kind: String,
    val order: Double,
    val text: String = "",
    val toolCallIds: List<String> = emptyList()
)
