/*
 * Keeps one JSON object per file name in memory, read once from a private SharedPreferences file
 * named by joining PREFIX and the file name. get and put both call loadFile first, so the map
 * holds an entry before their non-null lookups. put saves the whole object under DATA_KEY only
 * when putByKey returns true.
 */
package unnamed

import android.content.Context
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

object AbilityStorage {

    private const val PREFIX = "ability_storage_"
    private const val DATA_KEY = "data"

    /** In-memory cache per fileName, lazily loaded from SP. */
    private val cache = mutableMapOf<String, JSONObject>()

    @JvmStatic
    private fun loadFile(ctx: Context, fileName: String) {
        // An entry is never reloaded once cached, even an empty one left by a failed read, so
        // later changes made to the same preferences file outside this object are not seen.
        if (cache.containsKey(fileName)) return
        // Stored text that is missing, parses to null or throws while parsing is replaced by an
        // empty object.
        cache[fileName] = try {
            val sp = ctx.applicationContext.getSharedPreferences("$PREFIX$fileName", Context.MODE_PRIVATE)
            val raw = sp.getString(DATA_KEY, null)
            JSON.parseObject(raw) ?: JSONObject()
        } catch (e: Exception) {
            JSONObject()
        }
    }

    @JvmStatic
    operator fun get(ctx: Context, fileName: String, key: String): Any? {
        loadFile(ctx, fileName)
        return getByKey(key, cache[fileName]!!)
    }

    @JvmStatic
    fun put(ctx: Context, fileName: String, key: String, value: Any?) {
        loadFile(ctx, fileName)
        // The full JSON text is rewritten on every change, and apply() saves it without blocking
        // the caller.
        if (putByKey(key, cache[fileName]!!, value)) {
            ctx.applicationContext
                .getSharedPreferences("$PREFIX$fileName", Context.MODE_PRIVATE)
                .edit()
                .putString(DATA_KEY, cache[fileName]!!.toJSONString())
                .apply()
        }
    }
}
