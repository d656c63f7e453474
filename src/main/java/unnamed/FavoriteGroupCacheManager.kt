/*
 * Caches the favorite groups for the current member's aliId and merges overlapping load requests
 * into one remote fetch. loadGroups either answers from the cache or queues the callback and
 * starts a background job if none is running. On success or failure, dispatchGroups hands the
 * result, or null, to every queued callback. The cache, loading flag and callback list are plain
 * fields shared by loadGroups and the job's callbacks, with no locking of their own.
 */
package unnamed

import android.alibaba.member.base.MemberInterface
import android.nirvana.core.async.TaskFactory

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray

/**
 * 收藏分组缓存管理器。
 * 支持并发请求合并回调，确保每个调用方都被通知。
 */
internal object FavoriteGroupCacheManager {
    private const val TAG = "FavoriteGroupCacheManager"

    val instance: FavoriteGroupCacheManager get() = this

    /**
     * Null means not loaded or cleared; an empty array still counts as loaded for loadGroups,
     * though hasCachedGroups reports false for it.
     */
    private var cachedGroups: JSONArray? = null
    private var loading = false
    private val pendingCallbacks = mutableListOf<(JSONArray?) -> Unit>()

    fun getCachedGroups(): JSONArray? = cachedGroups

    fun hasCachedGroups(): Boolean = !cachedGroups.isNullOrEmpty()

    fun loadGroups(force: Boolean = false, callback: ((JSONArray?) -> Unit)? = null) {
        // A non-forced call with a cache answers at once without queuing; force skips the cache
        // but still joins a fetch that is already running.
        if (!force && cachedGroups != null) {
            callback?.invoke(cachedGroups)
            return
        }
        if (callback != null) {
            pendingCallbacks.add(callback)
        }
        // A fetch is already running, and the callback just queued will be served by its result,
        // so no second request starts.
        if (loading) return
        loading = true
        val aliId = MemberInterface.getInstance().getAliId()
        // Without an id, queued callbacks receive null and the existing cache is left as it was.
        if (aliId == null) {
            DplLogger.logDebug(TAG, "aliId is null, cannot load groups")
            loading = false
            dispatchGroups(null)
            return
        }

        TaskFactory.forJob { fetchGroups(aliId) }
            .onSuccess { groups ->
                cachedGroups = groups
                loading = false
                dispatchGroups(groups)
            }
            .onError { error ->
                DplLogger.logDebug(TAG, "loadGroups error: $error")
                loading = false
                dispatchGroups(null)
            }
            .execute()
    }

    private fun dispatchGroups(groups: JSONArray?) {
        // Copying and then clearing lets a callback call loadGroups again without altering the
        // list being iterated.
        val callbacks = pendingCallbacks.toList()
        pendingCallbacks.clear()
        callbacks.forEach { it.invoke(groups) }
    }

    private fun fetchGroups(aliId: String): JSONArray? {
        // Any exception, including a parse failure or a null data string, is logged and turned
        // into a null result.
        return try {
            val worker = ProductBizApiWorker()
            val response = worker.queryFavoriteGroups(aliId, "0")
            if (response != null && response.isApiSuccess) {
                val dataJsonStr = response.getDataAsJsonStringByDataKey("data")
                val dataJson = JSON.parseObject(dataJsonStr)
                // Only the groups array under data is kept; a missing key yields null.
                dataJson.getJSONArray("groups")
            } else {
                DplLogger.logDebug(TAG, "queryGroups failed: ${response?.retMsg}")
                null
            }
        } catch (e: Exception) {
            DplLogger.logDebug(TAG, "queryGroups exception: ${e.message}")
            null
        }
    }

    /**
     * Only drops the cache; a fetch already running still stores its result when it finishes.
     */
    fun clearCache() {
        cachedGroups = null
    }
}
