/*
 * Defines the Room row stored in the sessions table, keyed by id, with read and update timestamps.
 */
package unnamed

import androidx.room.Entity

/**
 * 会话实体。
 */
@Entity(
    tableName = "sessions",
    primaryKeys = ["id"],
)
data class SessionEntity(
    val id: String,
    val title: String = "",
    val agentId: String? = null,
    val lastUserMessageAt: Long? = null,
    val lastReadAt: Long = 0L,
    val updatedAt: Long = System.currentTimeMillis(),
)
