package unnamed

import androidx.room.TypeConverter
import org.json.JSONArray

/**
 * Room converters of the chat database: string lists are stored as JSON array text.
 */
class ChatTypeConverters {
    @TypeConverter
    fun fromStringList(value: List<String>?): String? = value?.let { JSONArray(it).toString() }

    @TypeConverter
    fun toStringList(value: String?): List<String>? = value?.let { text ->
        val array = JSONArray(text)
        List(array.length()) { array.getString(it) }
    }
}
