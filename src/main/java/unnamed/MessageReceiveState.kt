package unnamed

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * How far the websocket stream of one conversation has been received and finished, by the
 * gateway's ws sequence ids.
 */
@Entity(tableName = "message_receive_state")
data class MessageReceiveState(
    @PrimaryKey
    val conversationId: String,
    val lastReceivedWsSeqId: Long = 0L,
    val lastFinishedWsSeqId: Long = 0L,
    val lastFinishedAt: Long = 0L,
)
