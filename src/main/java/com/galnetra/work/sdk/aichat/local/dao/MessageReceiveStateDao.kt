/*
 * Persists streaming receive state in message_receive_state and reads back a single row by
 * conversationId. upsert creates or replaces the whole row. The two update queries change only the
 * sequence fields and do nothing when no row exists, so upsert must run first for a conversation.
 */
package com.galnetra.work.sdk.aichat.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import unnamed.MessageReceiveState

/**
 * 流式消息状态 DAO。
 * **职责**：CRUD message_receive_state 表。
 * **禁止**：不做业务判断，不预测。
 */
@Dao
interface MessageReceiveStateDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(entity: MessageReceiveState)

    @Query("SELECT * FROM message_receive_state WHERE conversationId = :cid")
    fun getByConversationId(cid: String): MessageReceiveState?

    @Query("DELETE FROM message_receive_state WHERE conversationId = :cid")
    fun deleteByConversationId(cid: String)

    @Query("DELETE FROM message_receive_state")
    fun deleteAll()

    /**
     * The sequence id and its finish time are written in one statement, so the two fields stay in
     * step.
     */
    @Query("UPDATE message_receive_state SET lastFinishedWsSeqId = :seqId, lastFinishedAt = :finishedAt WHERE conversationId = :cid")
    fun updateLastFinishedWsSeqId(cid: String, seqId: Long, finishedAt: Long)

    /** 更新最近收到的 wsSeqId */
    @Query("UPDATE message_receive_state SET lastReceivedWsSeqId = :seqId WHERE conversationId = :cid")
    fun updateLastReceivedWsSeqId(cid: String, seqId: Long)

}
