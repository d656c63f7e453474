package com.galnetra.work.aichat

/**
 * Title handed to the share coordinator for the current conversation.
 */
internal fun AIChatViewModel.shareTitle(): String = resolveTitle()
