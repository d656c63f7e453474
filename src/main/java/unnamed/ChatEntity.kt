/*
 * Room maps one chat message to a row of the messages table, with id as its primary key. Each
 * secondary index starts with conversationId, so queries within one conversation by serverId,
 * uniqueId, messageId, toolCallId or rowId can use an index.
 */
package unnamed

import androidx.room.Entity
import androidx.room.Index

/**
 * One chat row of a conversation in the local `messages` table; the columns and indexes match the
 * table that [ChatDatabaseMigrations] builds.
 */
@Entity(
    tableName = "messages",
    primaryKeys = ["id"],
    indices = [
        Index(value = ["conversationId"], name = "index_messages_conversationId"),
        Index(value = ["conversationId", "serverId"], name = "index_messages_conversationId_serverId"),
        Index(value = ["conversationId", "uniqueId"], name = "index_messages_conversationId_uniqueId"),
        Index(value = ["conversationId", "messageId"], name = "index_messages_conversationId_messageId"),
        Index(value = ["conversationId", "toolCallId"], name = "index_messages_conversationId_toolCallId"),
        Index(value = ["conversationId", "rowId"], name = "index_messages_conversationId_rowId"),
    ],
)
/**
 * Only id, conversationId, role, content and ts must be passed. createdAt reads the system clock
 * when the object is built, and updatedAt copies it unless given, so a new row starts with both
 * timestamps equal.
 */
data class ChatEntity(
    val id: String,
    val conversationId: String,
    val serverId: String? = null,
    val uniqueId: String? = null,
    val clientId: String? = null,
    val messageId: String? = null,
    val turnId: String? = null,
    val requestId: String? = null,
    val traceId: String? = null,
    val parentMessageId: String? = null,
    val role: String,
    val content: String,
    val toolCallsJson: String? = null,
    val toolCallId: String? = null,
    val toolName: String? = null,
    val metadataJson: String? = null,
    val attachmentsJson: String? = null,
    val orderKey: Double? = null,
    val userFeedback: String? = null,
    val timeCost: Int? = null,
    val agentId: String? = null,
    val rowId: String? = null,
    val iterationId: String? = null,
    val extJson: String? = null,
    val refCardsJson: String? = null,
    val ts: Long,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
)
