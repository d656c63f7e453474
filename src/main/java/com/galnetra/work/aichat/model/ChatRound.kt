/*
 * Groups chat items under one round id, in the list's given order.
 */
package com.galnetra.work.aichat.model

import unnamed.ChatItemBase

data class ChatRound(
    val id: String,
    val items: List<ChatItemBase>
)
