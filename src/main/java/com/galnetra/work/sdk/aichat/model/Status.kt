/*
 * Lifecycle states a chat message can be in.
 */
package com.galnetra.work.sdk.aichat.model

enum class Status {
    SENDING,
    SENT,
    FAILED,
    PENDING,
    ABORTED,
}
