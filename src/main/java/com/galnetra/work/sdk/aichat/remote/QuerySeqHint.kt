package com.galnetra.work.sdk.aichat.remote

import unnamed.SeqHintResult

/**
 * sessionId and afterVersion reach fetchSandbox unchanged.
 */
suspend fun RemoteControlManager.querySeqHint(
    sessionId: String,
    afterVersion: Int,
): SeqHintResult = fetchSandbox(sessionId, afterVersion)
