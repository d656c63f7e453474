package com.galnetra.work.sdk.aichat.share

/** Which conversation (and message, for one answer) a share is made of, its kind and its title. */
data class ShareCreateOptions(
    val conversationId: String,
    val sourceMessageId: String? = null,
    val bizType: String,
    val title: String,
)
