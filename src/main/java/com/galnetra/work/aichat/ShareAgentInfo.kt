package com.galnetra.work.aichat

/**
 * Agent details handed to the share coordinator.
 */
internal fun AIChatViewModel.shareAgentInfo(): Triple<String, String, String> = stateTriple
