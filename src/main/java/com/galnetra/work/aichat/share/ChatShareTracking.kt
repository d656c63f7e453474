/*
 * Receives share events: a click when sharing starts, then a success with URL or a failure with
 * error, both carrying elapsed milliseconds.
 */
package com.galnetra.work.aichat.share

/**
 * Tracking callbacks for share flows.
 */
interface ChatShareTracking {
    fun trackShareClick(conversationId: String, bizType: String)
    fun trackShareCreateSucc(
        conversationId: String,
        messageId: String,
        bizType: String,
        shareUrl: String,
        costMs: Long,
    )
    fun trackShareCreateFail(
        conversationId: String,
        bizType: String,
        costMs: Long,
        error: String,
    )
}
