package com.galnetra.work.sdk.aichat.remote

/**
 * Runs block directly in the caller; block itself cannot suspend.
 */
suspend fun runBlock(
    block: () -> Unit,
) = block()
