/*
 * Room table row holding one cached JSON payload per conversation, stamped with the time it was
 * fetched.
 */
package unnamed

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "messages_cache")
data class MessagesCacheEntity(
    @PrimaryKey
    val conversationId: String,
    val payloadJson: String,
    val fetchedAt: Long = System.currentTimeMillis()
)
