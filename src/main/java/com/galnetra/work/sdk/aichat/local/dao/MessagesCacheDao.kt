/*
 * Stores and fetches a cached render entry per conversation in messages_cache. upsert replaces any
 * conflicting row, and get returns null when the conversation has no entry.
 */
package com.galnetra.work.sdk.aichat.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import unnamed.MessagesCacheEntity

/**
 * 消息渲染缓存 DAO。
 */
@Dao
interface MessagesCacheDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(entity: MessagesCacheEntity)

    @Query("SELECT * FROM messages_cache WHERE conversationId = :cid LIMIT 1")
    fun get(cid: String): MessagesCacheEntity?

    @Query("DELETE FROM messages_cache WHERE conversationId = :cid")
    fun delete(cid: String)

    @Query("DELETE FROM messages_cache")
    fun deleteAll()
}
