package com.galnetra.work.sdk.aichat.share

/** One message as the share page shows it; the agent name may be filled in after mapping. */
data class ShareMessage(
    val id: String,
    val role: String,
    val content: String,
    val ts: Long,
    val requestId: String?,
    val agentId: String?,
    var agentName: String?,
    val attachments: List<Attachment>?,
    val refCards: List<Map<String, Any?>>?,
) {
    data class Attachment(
        val type: String,
        val name: String,
        val url: String,
        val mimeType: String?,
    )
}
