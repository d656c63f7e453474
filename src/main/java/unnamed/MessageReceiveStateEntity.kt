/*
 * A Room row per conversation, keyed by conversationId, with three Long fields that default to 0.
 */
package unnamed

import androidx.room.Entity

@Entity(tableName = "message_receive_state", primaryKeys = ["conversationId"])
data class MessageReceiveStateEntity(
    val conversationId: String,
    val lastReceivedWsSeqId: Long = 0L,
    val lastFinishedWsSeqId: Long = 0L,
    val lastFinishedAt: Long = 0L,
)
