/*
 * Bundles one round's list items with a revision number and a playbackFrame flag defaulting to
 * false.
 */
package com.galnetra.work.aichat.model

import unnamed.ChatListItem

data class StreamingRoundUpdate(
    val revision: Long,
    val roundId: String,
    val items: List<ChatListItem>,
    val playbackFrame: Boolean = false,
)
