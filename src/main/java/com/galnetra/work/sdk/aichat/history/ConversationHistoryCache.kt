package com.galnetra.work.sdk.aichat.history

/**
 * ID-scoped activation gate for asynchronous conversation-history work.
 * Holding a [Lease] suppresses background tickets for its ID.
 */
object ConversationHistoryCache {
    /**
     * Resolves a conversation id to its history namespace. Without a resolver
     * the raw id is the storage key; a null namespace yields no storage key.
     */
    @Volatile
    var storageKeyResolver: ((String) -> String?)? = null

    /** Supplies the activation captured by [createContext]. */
    @Volatile
    var epochProvider: () -> Long = { 0L }

    /**
     * All mutable state below is read and written only while holding this lock.
     */
    private val lock = Any()
    private var epoch = 0L
    private val activations = mutableMapOf<String, Long>()
    private val leases = mutableMapOf<String, MutableSet<Long>>()
    private var leaseSequence = 0L

    data class Lease(
        val conversationId: String,
        val id: Long,
    )

    /** Snapshot of a conversation's storage key and activation. */
    data class Context(
        val conversationId: String,
        val storageKey: String?,
        val activation: Long,
    ) {
        /**
         * Compares the whole snapshot with a fresh one, so a changed storage key or a changed
         * epochProvider value makes it stale. With the default provider the activation is always
         * 0, so only a storage key change is detected.
         */
        val isLatest: Boolean
            get() = this == createContext(conversationId)
    }

    data class Ticket(
        val conversationId: String,
        val revision: Long,
        val epoch: Long,
    )

    /** Increments the activation so tickets issued earlier for this ID expire. */
    fun bumpActivation(cid: String) {
        synchronized(lock) {
            activations[cid] = (activations[cid] ?: 0L) + 1L
        }
    }

    /**
     * Pins an ID; while pinned, no ticket is issued or valid for it. This does
     * not resolve a storage key.
     */
    fun acquireLease(cid: String): Lease {
        return synchronized(lock) {
            // The bump expires tickets issued before the lease, and the lease set then blocks new
            // ones. bumpActivation re-enters the same lock, which JVM monitors allow.
            bumpActivation(cid)
            // Each acquire gets a distinct id, so two holders of one ID release independently and
            // the ID stays pinned until both have released.
            val id = ++leaseSequence
            leases.getOrPut(cid) { mutableSetOf() }.add(id)
            Lease(cid, id)
        }
    }

    fun releaseLease(lease: Lease) {
        synchronized(lock) {
            leases[lease.conversationId]?.remove(lease.id)
            // Dropping the empty set keeps the map from growing. Releasing the same lease twice
            // removes nothing but still bumps the activation.
            if (leases[lease.conversationId].isNullOrEmpty()) leases.remove(lease.conversationId)
            bumpActivation(lease.conversationId)
        }
    }

    fun resolveStorageKey(cid: String): String? {
        // Read once so a concurrent reassignment cannot land between the null check and the call.
        // Example: a resolver returning "ns" for "c1" gives "history-v1:ns:c1"; with no resolver
        // the key is just "c1".
        val resolver = storageKeyResolver ?: return cid
        return resolver(cid)?.let { buildStorageKey(it, cid) }
    }

    fun createContext(cid: String): Context {
        return Context(
            conversationId = cid,
            storageKey = resolveStorageKey(cid),
            activation = epochProvider(),
        )
    }

    fun issueTicket(cid: String): Ticket? {
        return synchronized(lock) {
            // A held lease blocks background tickets for this ID.
            if (leases[cid].isNullOrEmpty()) {
                Ticket(
                    conversationId = cid,
                    revision = activations[cid] ?: 0L,
                    epoch = epoch,
                )
            } else null
        }
    }

    /**
     * Advances the global epoch so every outstanding ticket expires; returns
     * the epoch before the advance.
     */
    fun nextEpoch(): Long {
        // Post-increment: with epoch 3 this returns 3 and leaves 4.
        return synchronized(lock) { epoch++ }
    }

    /** A ticket for work that holds its own lease: it goes stale when the epoch or the activation moves. */
    fun createTicket(cid: String): Ticket = synchronized(lock) {
        Ticket(conversationId = cid, revision = activations[cid] ?: 0L, epoch = epoch)
    }

    fun isCurrent(ticket: Ticket): Boolean = synchronized(lock) {
        ticket.epoch == epoch && ticket.revision == (activations[ticket.conversationId] ?: 0L)
    }

    fun isTicketValid(ticket: Ticket): Boolean {
        synchronized(lock) {
            // Valid only if neither the global epoch nor this ID's activation has moved since
            // issue, and no lease is held now.
            return ticket.epoch == epoch &&
                ticket.revision == (activations[ticket.conversationId] ?: 0L) &&
                leases[ticket.conversationId].isNullOrEmpty()
        }
    }

    fun buildStorageKey(namespace: String, cid: String): String {
        return "history-v1:$namespace:$cid"
    }
}
