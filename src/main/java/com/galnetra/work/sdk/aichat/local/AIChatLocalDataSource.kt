/*
 * Persists chat data through the database's DAOs and keeps a per-conversation history cache that
 * stale background writes cannot overwrite. Each history payload is stored under a storage key
 * from ConversationHistoryCache. Beside it, under "prefetch-version:" plus that key, sits a
 * version entry holding schema 1, the server updatedAt and a SHA-256 digest of the payload.
 * savePrefetch writes only while its ticket stays valid, and checks the ticket before and after
 * writing inside one transaction. Local updates, invalidation and clearing move the activation or
 * the epoch first, so tickets already handed out stop passing that check.
 */
package com.galnetra.work.sdk.aichat.local

import com.galnetra.work.sdk.aichat.history.ConversationHistoryCache
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import java.security.MessageDigest
import unnamed.ChatEntity
import unnamed.ChatFeedbackUtil
import unnamed.ChatMessageEntityMapper
import unnamed.MessageReceiveState
import unnamed.MessagesCacheEntity
import unnamed.SessionEntity

class AIChatLocalDataSource(
    private val database: AccioWorkDatabase,
) {
    /**
     * Thrown inside the prefetch transaction to abort it; savePrefetch catches it and reports
     * false.
     */
    private class StalePrefetch : RuntimeException()
    /**
     * These getters ask the database for the DAO on every access, so no DAO reference is held.
     */
    private val messageDao get() = database.messageDao()
    private val messagesCacheDao get() = database.messagesCacheDao()
    private val messageReceiveStateDao get() = database.messageReceiveStateDao()
    private val sessionDao get() = database.sessionDao()

    private fun prefetchVersionKey(storageKey: String): String {
        return "prefetch-version:$storageKey"
    }

    fun loadCachedMessages(
        cid: String,
        storageKey: String? = ConversationHistoryCache.resolveStorageKey(cid),
    ): List<ChatEntity> = synchronized(lock) {
        // A null key means the resolver produced no namespace, so nothing is read and the result
        // is empty.
        if (storageKey == null) return@synchronized emptyList()
        ChatMessageEntityMapper.parseEntities(messagesCacheDao.get(storageKey)?.payloadJson)
    }

    /** The conversation's cached rows as messages. */
    fun loadMessages(cid: String): List<ChatMessage> =
        loadCachedMessages(cid).map(ChatMessageEntityMapper::toChatMessage)

    /** Replaces the conversation's cached rows with [messages]. */
    fun replaceMessages(cid: String, messages: List<ChatMessage>, updatedAt: Long = System.currentTimeMillis()) {
        // Uses the default context, so nothing is written when the storage key resolves to null or
        // the context moves before the lock.
        updateCachedMessages(cid, messages.map(ChatMessageEntityMapper::fromChatMessage))
    }

    /**
     * True only when the entry exists, its version has schema 1, its digest matches the stored
     * payload, its updatedAt equals [updatedAt], and the payload parses to at least one row; a
     * missing, corrupt or mismatched version gives false.
     */
    fun isPrefetchFresh(namespace: String, cid: String, updatedAt: Long): Boolean =
        synchronized(lock) {
            val key = ConversationHistoryCache.buildStorageKey(namespace, cid)
            val payload = messagesCacheDao.get(key)?.payloadJson ?: return@synchronized false
            val version = readValidPrefetch(key, payload) ?: return@synchronized false
            version.getLongValue("updatedAt") == updatedAt &&
                ChatMessageEntityMapper.parseEntities(payload).isNotEmpty()
        }

    fun savePrefetch(
        namespace: String,
        cid: String,
        updatedAt: Long,
        messages: List<ChatMessage>,
        ticket: ConversationHistoryCache.Ticket,
        isCurrent: () -> Boolean,
    ): Boolean = synchronized(lock) {
        // An empty prefetch is never written, and an expired ticket or a false isCurrent stops the
        // save before any work is done.
        if (!isTicketCurrent(ticket, isCurrent) || messages.isEmpty()) return@synchronized false
        val key = ConversationHistoryCache.buildStorageKey(namespace, cid)
        val localRows = ChatMessageEntityMapper.parseEntities(messagesCacheDao.get(key)?.payloadJson)
            .map(ChatMessageEntityMapper::toChatMessage)
        // Incoming messages are merged with the rows already cached under this key, and the digest
        // covers the merged text, so readValidPrefetch accepts exactly this payload.
        val mergedPayload = ChatMessageEntityMapper.serializeEntities(
            ChatFeedbackUtil.mergeMessageLists(messages, localRows)
                .map(ChatMessageEntityMapper::fromChatMessage),
        )
        val version = JSONObject().apply {
            put("schema", 1)
            put("updatedAt", updatedAt)
            put("digest", sha256Hex(mergedPayload))
        }.toJSONString()
        // commitPrefetch checks the ticket again inside the transaction; its StalePrefetch is
        // caught here and becomes false.
        try {
            database.runInTransaction {
                commitPrefetch(this, key, mergedPayload, version, ticket, isCurrent)
            }
            true
        } catch (_: StalePrefetch) {
            false
        }
    }

    fun updateCachedMessages(
        cid: String,
        entities: List<ChatEntity>,
        context: ConversationHistoryCache.Context = ConversationHistoryCache.createContext(cid),
    ) {
        // The bump runs before the lock is taken, so it can land while savePrefetch holds the
        // lock; an earlier ticket for this cid then fails that save's post-write check. It also
        // runs when the storage key is null.
        ConversationHistoryCache.bumpActivation(cid)
        val storageKey = context.storageKey ?: return
        synchronized(lock) {
            // Skipped when the resolved key or the activation differs from the one captured in
            // [context].
            if (!context.isLatest) return@synchronized
            val prior = messagesCacheDao.get(storageKey)?.payloadJson
            val previousRows = ChatMessageEntityMapper.parseEntities(prior)
            // The old version survives only if it is valid and the old rows equal the new ones
            // after stripLocalFeedback. For example, a change to localUserFeedback alone keeps it,
            // while an edited, added or removed row drops it, so isPrefetchFresh then returns
            // false.
            var version = prior?.let { payload ->
                readValidPrefetch(storageKey, payload)?.takeIf {
                    previousRows.map(::stripLocalFeedback) == entities.map(::stripLocalFeedback)
                }
            }
            val mergedPayload = ChatMessageEntityMapper.serializeEntities(entities)
            // The kept version is given the new payload's digest, because the feedback fields may
            // differ from the old text.
            version?.put("digest", sha256Hex(mergedPayload))
            // A null version makes writePrefetchEntry delete the version entry instead of writing
            // one.
            database.runInTransaction {
                writePrefetchEntry(context, this, storageKey, mergedPayload, version)
            }
        }
    }

    fun saveMessages(entities: List<ChatEntity>) {
        messageDao.upsertAll(entities)
    }

    fun loadRecentMessages(cid: String, limit: Int): List<ChatEntity> {
        return messageDao.loadByConversation(cid, limit)
    }

    fun updateLastSeqId(cid: String, seqId: Long) {
        messageReceiveStateDao.updateLastFinishedWsSeqId(
            cid = cid,
            seqId = seqId,
            finishedAt = System.currentTimeMillis(),
        )
    }

    fun updateTitle(cid: String, title: String) {
        sessionDao.updateTitle(cid, title)
    }

    fun saveSession(entity: SessionEntity) {
        sessionDao.upsert(entity)
    }

    fun getSession(cid: String): SessionEntity? {
        return sessionDao.queryById(cid)
    }

    fun getReceiveState(cid: String): MessageReceiveState? {
        return messageReceiveStateDao.getByConversationId(cid)
    }

    /**
     * [cid] identifies the conversation; [storageKey] is its persisted history
     * cache key. With a null [storageKey] no history cache entry is removed.
     */
    fun deleteConversation(
        cid: String,
        storageKey: String? = ConversationHistoryCache.resolveStorageKey(cid),
    ) {
        // The history step also bumps the activation, expiring tickets for [cid] even when
        // [storageKey] is null.
        messageDao.deleteByConversationId(cid)
        invalidateStorageKey(cid, storageKey)
        messageReceiveStateDao.deleteByConversationId(cid)
        sessionDao.deleteById(cid)
    }

    fun updateLastReadAt(cid: String, ts: Long) {
        sessionDao.updateLastReadAt(cid, ts)
    }

    companion object {
        /**
         * Held by the companion, so every instance of this class shares one lock for cache reads
         * and writes.
         */
        private val lock = Any()

        private fun commitPrefetch(
            source: AIChatLocalDataSource,
            storageKey: String,
            payload: String,
            version: String,
            ticket: ConversationHistoryCache.Ticket,
            isCurrent: () -> Boolean,
        ) {
            // This first check runs inside the transaction, after the merge and digest were built
            // outside it.
            if (!isTicketCurrent(ticket, isCurrent)) throw StalePrefetch()
            source.messagesCacheDao.upsert(
                MessagesCacheEntity(conversationId = storageKey, payloadJson = payload),
            )
            source.messagesCacheDao.upsert(
                MessagesCacheEntity(
                    conversationId = source.prefetchVersionKey(storageKey),
                    payloadJson = version,
                ),
            )
            // Checked again after writing so a ticket invalidated meanwhile rolls the transaction back.
            if (!isTicketCurrent(ticket, isCurrent)) throw StalePrefetch()
        }

        private fun isTicketCurrent(
            ticket: ConversationHistoryCache.Ticket,
            isCurrent: () -> Boolean,
        ): Boolean {
            // The shared ticket (same epoch, same activation, no lease held) and the caller's own
            // check must both hold.
            return ConversationHistoryCache.isTicketValid(ticket) && isCurrent()
        }

        private fun writePrefetchEntry(
            context: ConversationHistoryCache.Context,
            source: AIChatLocalDataSource,
            storageKey: String,
            payload: String,
            version: JSONObject?,
        ) {
            // Repeated inside the transaction to catch a context change between the caller's check
            // and the writes.
            if (!context.isLatest) return
            source.messagesCacheDao.upsert(
                MessagesCacheEntity(conversationId = storageKey, payloadJson = payload),
            )
            if (version == null) {
                source.messagesCacheDao.delete(source.prefetchVersionKey(storageKey))
            } else {
                source.messagesCacheDao.upsert(
                    MessagesCacheEntity(
                        conversationId = source.prefetchVersionKey(storageKey),
                        payloadJson = version.toJSONString(),
                    ),
                )
            }
        }

        /**
         * Removes the payload and its version entry together, so no version is left without its
         * payload.
         */
        private fun deleteConversationEntries(
            source: AIChatLocalDataSource,
            storageKey: String,
        ) {
            source.messagesCacheDao.delete(storageKey)
            source.messagesCacheDao.delete(source.prefetchVersionKey(storageKey))
        }
    }

    // Normalized copy of [row] for comparing cached and incoming rows.
    private fun stripLocalFeedback(row: ChatEntity): ChatEntity {
        val extra = row.extJson
        return row.copy(
            extJson = extra?.let {
                // Unparseable extJson is compared unchanged rather than failing; userFeedback and
                // both timestamps are cleared, so they never cause a mismatch.
                runCatching {
                    JSON.parseObject(it).apply { remove("localUserFeedback") }.toJSONString()
                }.getOrDefault(it)
            },
            userFeedback = null,
            createdAt = 0L,
            updatedAt = 0L,
        )
    }

    /**
     * Returns the version entry only when it parses, has schema 1 and its digest equals the
     * SHA-256 of [payload]; a missing entry or any parse failure gives null.
     */
    private fun readValidPrefetch(storageKey: String, payload: String): JSONObject? = runCatching {
        val meta = JSON.parseObject(
            messagesCacheDao.get(prefetchVersionKey(storageKey))?.payloadJson,
        )
        if (meta == null ||
            meta.getIntValue("schema") != 1 ||
            meta.getString("digest") != sha256Hex(payload)
        ) null else meta
    }.getOrNull()

    /**
     * Each of the 32 digest bytes becomes two lowercase hex digits, 64 characters in all; %02x
     * prints a negative byte as its unsigned value, so -1 becomes ff.
     */
    private fun sha256Hex(payload: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(payload.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    fun saveReceiveState(entity: MessageReceiveState) {
        messageReceiveStateDao.upsert(entity)
    }

    fun clearAll() {
        messageDao.deleteAll()
        // Empties the whole messages cache, version entries included, after expiring every ticket.
        clearPrefetchCache()
        messageReceiveStateDao.deleteAll()
        sessionDao.deleteAll()
    }

    /**
     * Advances the history epoch, invalidating outstanding tickets, then
     * clears the whole messages cache.
     */
    fun clearPrefetchCache() {
        // The epoch moves before the delete, so any earlier ticket fails, including one whose save
        // is already inside its transaction.
        ConversationHistoryCache.nextEpoch()
        synchronized(lock) {
            messagesCacheDao.deleteAll()
        }
    }

    /**
     * Removes the cached history and prefetch version for [storageKey]. The
     * activation bump invalidates tickets issued earlier for [cid].
     */
    fun invalidateStorageKey(
        cid: String,
        storageKey: String? = ConversationHistoryCache.resolveStorageKey(cid),
    ) {
        // Bumped even when [storageKey] is null, so tickets for [cid] expire whether or not a
        // cache entry exists.
        ConversationHistoryCache.bumpActivation(cid)
        synchronized(lock) {
            storageKey?.let { key ->
                database.runInTransaction {
                    deleteConversationEntries(this, key)
                }
            }
        }
    }

    fun deleteOptimisticDuplicates(
        cid: String,
        contents: List<String>,
        keepIds: List<String>,
    ) {
        messageDao.deleteOptimisticUserDuplicates(cid, contents, keepIds)
    }

    fun deleteWsDuplicates(cid: String, messageIds: List<String>) {
        messageDao.deleteWsDuplicates(cid, messageIds)
    }
}
