/*
 * Pairs rounds to prepend with an optional rebuilt round list that defaults to null.
 */
package com.galnetra.work.aichat.model

data class PreviousPageRoundsUpdate(
    val prependedRounds: List<ChatRound>,
    val rebuiltRounds: List<ChatRound>? = null,
)
