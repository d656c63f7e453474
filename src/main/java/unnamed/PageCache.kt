/*
 * Caches pages of conversation items in two layers: an in-memory LRU of sixteen entries, backed by
 * SharedPreferences strings encoded with ConversationPageCodec. Reads check memory first and copy
 * persisted hits back into memory, while writes go to both layers. Keys join scope, agent ID and
 * page index with '|', so invalidating an agent or a scope is a prefix match over both layers.
 * Before init runs, only memory is used, and blank scope or agent IDs bypass the cache entirely.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.util.LruCache
import com.galnetra.work.runtime.vo.ConversationVO

/**
 * 会话消息的内存+本地持久化页缓存。
 *
 * 内存层使用 LruCache（16 页），持久化层使用 SharedPreferences（key = cacheScope|agentId|pageIndex）。
 * 按 agent ID 失效缓存，按缓存作用域清理。
 *
 */
object PageCache {

    /**
     * 缓存的一页内容。
     *
     * @property items 本页消息 VO 列表。
     * @property total 总数。
     * @property hasMore 是否还有更多页。
     * @property fetchedAt 本页获取时间戳。
     */
    data class CachedPage(
        val items: List<ConversationVO>,
        val total: Int,
        val hasMore: Boolean,
        val fetchedAt: Long
    )

    private const val CACHE_SIZE = 16
    /**
     * LruCache counts each page as one entry by default, so the limit is sixteen pages however
     * many items each page holds.
     */
    private val cache = LruCache<String, CachedPage>(CACHE_SIZE)
    private const val PREFS_NAME = "accio_work_agent_conversation_pages"
    private const val PAGE_KEY_PREFIX = "page_"

    private var preferences: SharedPreferences? = null

    /**
     * 初始化持久化层。
     */
    @Synchronized
    fun init(context: Context) {
        preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private fun buildKey(cacheScope: String, agentId: String, pageIndex: Int): String =
        "$cacheScope|$agentId|$pageIndex"

    private fun storageKey(cacheKey: String): String = "$PAGE_KEY_PREFIX$cacheKey"

    /**
     * 获取指定页。先查内存，未命中则查持久化层并重新填充 LruCache。
     *
     * @return 缓存的页面，未命中返回 null。
     */
    @Synchronized
    fun getPage(cacheScope: String, agentId: String, pageIndex: Int): CachedPage? {
        if (cacheScope.isBlank() || agentId.isBlank()) return null
        val key = buildKey(cacheScope, agentId, pageIndex)
        cache.get(key)?.let { return it }
        // Whenever the codec returns null, the lookup counts as a miss and memory is left
        // untouched.
        val parsed = ConversationPageCodec.parsePage(preferences?.getString(storageKey(key), null)) ?: return null
        cache.put(key, parsed)
        return parsed
    }

    /**
     * 写入一页内容。同时写入 LruCache 和持久化层。
     */
    @Synchronized
    fun putPage(cacheScope: String, agentId: String, pageIndex: Int, page: CachedPage) {
        if (cacheScope.isBlank() || agentId.isBlank()) return
        val key = buildKey(cacheScope, agentId, pageIndex)
        cache.put(key, page)
        // apply writes to disk asynchronously, so the persisted copy may be lost if the process
        // dies right afterwards, even though memory already holds the page.
        preferences?.edit()?.putString(storageKey(key), ConversationPageCodec.serializePage(page))?.apply()
    }

    /**
     * 失效指定 agent 的所有缓存页（内存 + 持久化）。
     */
    @Synchronized
    fun invalidateAgent(cacheScope: String, agentId: String) {
        if (cacheScope.isBlank() || agentId.isBlank()) return
        // The trailing '|' keeps agent 'a1' from matching agent 'a12': scope 's' gives the prefix
        // 's|a1|', which the key 's|a12|0' does not start with.
        val cacheKeyPrefix = "$cacheScope|$agentId|"
        cache.snapshot().keys
            .filter { it.startsWith(cacheKeyPrefix) }
            .forEach(cache::remove)
        removeStoredPages(cacheKeyPrefix)
    }

    @Synchronized
    fun invalidateScope(cacheScope: String) {
        if (cacheScope.isBlank()) return
        val cacheKeyPrefix = "$cacheScope|"
        cache.snapshot().keys
            .filter { it.startsWith(cacheKeyPrefix) }
            .forEach(cache::remove)
        removeStoredPages(cacheKeyPrefix)
    }

    private fun removeStoredPages(cacheKeyPrefix: String) {
        val prefs = preferences ?: return
        // Stored keys carry the 'page_' prefix, so 's|a1|' becomes 'page_s|a1|' before every
        // stored entry is scanned.
        val prefix = storageKey(cacheKeyPrefix)
        val keys = prefs.all.keys.filter { it.startsWith(prefix) }
        if (keys.isEmpty()) return
        val editor = prefs.edit()
        keys.forEach(editor::remove)
        editor.apply()
    }
}
