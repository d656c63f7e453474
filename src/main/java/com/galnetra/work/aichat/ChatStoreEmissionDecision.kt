/*
 * Three outcomes for handling an emission from a chat store.
 */
package com.galnetra.work.aichat

internal enum class ChatStoreEmissionDecision {
    IGNORE,
    CLEAR,
    APPLY,
}
