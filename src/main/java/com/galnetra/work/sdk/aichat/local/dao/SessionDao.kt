/*
 * Reads and writes session rows in the sessions table by id, and upsert replaces any conflicting
 * row.
 */
package com.galnetra.work.sdk.aichat.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import unnamed.SessionEntity

/**
 * 会话数据访问对象
 */
@Dao
interface SessionDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(entity: SessionEntity)

    @Query("SELECT * FROM sessions WHERE id = :id")
    fun queryById(id: String): SessionEntity?

    @Query("DELETE FROM sessions WHERE id = :id")
    fun deleteById(id: String)

    @Query("DELETE FROM sessions")
    fun deleteAll()

    /**
     * Both columns receive the same ts, so marking a session as read also counts as an update.
     */
    @Query("UPDATE sessions SET lastReadAt = :ts, updatedAt = :ts WHERE id = :id")
    fun updateLastReadAt(id: String, ts: Long)

    /**
     * When the caller passes none, updatedAt defaults to the current wall-clock time in
     * milliseconds.
     */
    @Query("UPDATE sessions SET title = :title, updatedAt = :updatedAt WHERE id = :id")
    fun updateTitle(id: String, title: String, updatedAt: Long = System.currentTimeMillis())

}
