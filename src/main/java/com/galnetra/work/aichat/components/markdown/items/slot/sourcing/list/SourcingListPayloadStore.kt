package com.galnetra.work.aichat.components.markdown.items.slot.sourcing.list

import java.util.UUID
import unnamed.SourcingPayloadKey

/**
 * Keeps the payloads "view more" hands to [SourcingListActivity], which only gets a token in its
 * intent. A payload stays until its page retires the token on finishing; past [MAX_PAYLOADS] the
 * oldest is dropped, and a page opened with a dropped token has nothing to show.
 */
class SourcingListPayloadStore private constructor() {

    private val payloads = LinkedHashMap<String, SourcingPayloadKey>()

    /** Returns the token for [key], or null when the key has no channel to list. */
    @Synchronized
    fun enqueue(key: SourcingPayloadKey): String? {
        if (key.channels.isEmpty()) return null
        val token = UUID.randomUUID().toString()
        payloads[token] = key
        while (payloads.size > MAX_PAYLOADS) {
            payloads.remove(payloads.keys.first())
        }
        return token
    }

    @Synchronized
    fun get(token: String): SourcingPayloadKey? = payloads[token]

    @Synchronized
    fun retireToken(token: String) {
        payloads.remove(token)
    }

    companion object {
        const val MAX_PAYLOADS = 8

        val instance = SourcingListPayloadStore()
    }
}
