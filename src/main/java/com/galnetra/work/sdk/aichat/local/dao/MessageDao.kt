/*
 * Reads and writes chat rows in the messages table, keyed by conversationId, and upsertAll
 * replaces any existing row that conflicts. The delete queries trim a conversation in different
 * ways: all rows, duplicates by messageId, local user rows with no messageId, or rows older than a
 * timestamp.
 */
package com.galnetra.work.sdk.aichat.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import unnamed.ChatEntity

@Dao
interface MessageDao {
    /**
     * Rows with an orderKey come first, in orderKey order with ties broken by ts, and rows whose
     * orderKey is NULL follow in ts order. For example, orderKeys 2, NULL and 1 come back as 1, 2,
     * then the NULL row. LIMIT cuts this list from its start.
     */
    @Query(
        """
        SELECT * FROM messages WHERE conversationId = :cid
        ORDER BY orderKey IS NULL, orderKey ASC, ts ASC
        LIMIT :limit
        """
    )
    fun loadByConversation(cid: String, limit: Int): List<ChatEntity>

    @Query("SELECT COUNT(*) FROM messages WHERE conversationId = :cid")
    fun countByConversation(cid: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertAll(items: List<ChatEntity>)

    @Query("DELETE FROM messages WHERE conversationId = :cid")
    fun deleteByConversationId(cid: String)

    @Query("DELETE FROM messages")
    fun deleteAll()

    /**
     * 删除尚无 `messageId`、内容在 [contents] 中的本地 USER 消息，保留 [keepIds] 中的行。
     */
    @Query("DELETE FROM messages WHERE conversationId = :cid AND role = 'USER' AND messageId IS NULL AND content IN (:contents) AND id NOT IN (:keepIds)")
    fun deleteOptimisticUserDuplicates(cid: String, contents: List<String>, keepIds: List<String>)

    /**
     * 按 `messageId` 删除会话中的重复消息。
     */
    @Query("DELETE FROM messages WHERE conversationId = :cid AND messageId IN (:messageIds)")
    fun deleteWsDuplicates(cid: String, messageIds: List<String>)

    /**
     * 删除会话中时间戳早于 [before] 的消息。
     */
    @Query("DELETE FROM messages WHERE conversationId = :cid AND ts < :before")
    fun deleteOlderThan(cid: String, before: Long)
}
