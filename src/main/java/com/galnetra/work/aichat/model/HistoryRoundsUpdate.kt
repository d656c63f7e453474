/*
 * Pairs a list of chat rounds with a Long revision number.
 */
package com.galnetra.work.aichat.model

data class HistoryRoundsUpdate(
    val revision: Long,
    val rounds: List<ChatRound>
)
