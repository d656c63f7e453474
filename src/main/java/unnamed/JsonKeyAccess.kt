package unnamed

import com.alibaba.fastjson.JSONObject

/**
 * The value stored under [key] in [data], or null when there is none.
 */
fun getByKey(key: String, data: JSONObject): Any? = data[key]

/**
 * Stores [value] under [key] in [data] (a null value removes the key); false when the key is empty
 * or nothing changed.
 */
fun putByKey(key: String, data: JSONObject, value: Any?): Boolean {
    if (key.isEmpty()) return false
    if (value == null) {
        return data.remove(key) != null
    }
    if (data[key] == value) return false
    data[key] = value
    return true
}
