package com.galnetra.work.sdk.aichat.model

/** 用户对 AI 消息的反馈 */
enum class UserFeedback {
    /**
     * Only two values exist; there is no neutral or cleared feedback entry.
     */
    LIKE,
    DISLIKE
}
