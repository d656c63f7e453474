/*
 * Keeps a per-account map from conversation target aliId to a product picture URL. It fills the
 * map from the database, then fetches missing URLs over the network in pages. init runs the
 * database load first, so the later sync can skip ids that are already cached. Each fetched page
 * updates memory and is pushed to listeners. A sync round's results are written back to the
 * database only when every page of that round succeeds.
 */
package com.alibaba.hermes.im.conversationlist.manager

import android.alibaba.member.base.MemberInterface
import android.nirvana.core.async.TaskFactory
import com.alibaba.hermes.im.conversationlist.database.CLDataBaseManager
import com.alibaba.hermes.im.sdk.biz.BizConversationList
import com.alibaba.im.common.ImEngine
import com.alibaba.im.common.conversation.model.RecentContactConv
import com.alibaba.openatm.callback.ImCallback
import com.alibaba.openatm.util.ImLog
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.ceil
import kotlin.math.min

/**
 * 补充会话的产品图片url信息
 */
class CLProductPicUrlManager private constructor(
    private val mSelfAliId: String,
) {

    companion object {

        private const val TAG = "CLProductPicUrlManager-log"

        private const val PAGE_SIZE = 50

        /**
         * One manager per self aliId; each account keeps its own memory map and listener list.
         */
        private val instanceMap = ConcurrentHashMap<String, CLProductPicUrlManager>()

        /**
         * A null or empty id falls back to the logged-in aliId. The lock-free map read is the fast
         * path, and the synchronized re-check makes two racing callers share one instance.
         */
        fun getInstance(selfAliId: String?): CLProductPicUrlManager {
            var actualSelfAliId = selfAliId
            if (actualSelfAliId.isNullOrEmpty()) {
                actualSelfAliId = MemberInterface.getInstance().getLoginAliId()
            }
            val selfAliIdKey = actualSelfAliId ?: ""
            return instanceMap[selfAliIdKey] ?: run {
                synchronized(CLProductPicUrlManager::class.java) {
                    var instance = instanceMap[selfAliIdKey]
                    if (instance == null) {
                        instance = CLProductPicUrlManager(selfAliIdKey)
                        instanceMap[selfAliIdKey] = instance
                    }
                    return instance
                }
            }
        }
    }

    /**
     * Memory cache read by findProductPicUrl; filled by loadMemoryCache and by each successful
     * page.
     */
    private val mAliId2PicUrlMap = ConcurrentHashMap<String, String>()

    private val mListenerList = mutableListOf<(Map<String, String>) -> Unit>()

    /**
     * Loading on a background job and syncing in onComplete keeps this order, so the sync filter
     * sees database entries.
     */
    fun init() {
        TaskFactory.forJob {
            loadMemoryCache()
        }.onComplete {
            syncProductPicUrl()
        }.fire()
    }

    private fun loadMemoryCache() {
        // Clearing first makes the database the only source after a reload.
        mAliId2PicUrlMap.clear()
        val cachedMap = CLDataBaseManager.queryProductPicUrlList(mSelfAliId)
        if (cachedMap.isNotEmpty()) {
            mAliId2PicUrlMap.putAll(cachedMap)
        }
    }

    /**
     * Splits the ids into pages of PAGE_SIZE and fetches each page on its own network task.
     */
    private fun syncProductPicUrlInternal(allModifyAliIdList: List<String>?) {
        if (allModifyAliIdList.isNullOrEmpty()) {
            return
        }
        //分页处理
        // Each sync round has its own counter and result map; the database write depends on them.
        val roundSuccessCount = AtomicInteger(0)
        val roundResultMap = ConcurrentHashMap<String, String>()
        // For example, 120 ids give ceil(2.4) = 3 pages: 0..50, 50..100 and 100..120.
        val pageCount = ceil(allModifyAliIdList.size.toFloat() / PAGE_SIZE).toInt()
        for (pageIndex in 0 until pageCount) {
            val targetAliIdList = allModifyAliIdList.subList(
                pageIndex * PAGE_SIZE,
                min((pageIndex + 1) * PAGE_SIZE, allModifyAliIdList.size)
            )
            //产品信息
            TaskFactory.forJob {
                BizConversationList.getInstance().fetchChatProductInfo(targetAliIdList, mSelfAliId)
            }.onSuccess {
                //内存缓存
                roundSuccessCount.incrementAndGet()
                // The page goes to both maps: the long-lived cache and this round's map for the
                // database write.
                mAliId2PicUrlMap.putAll(it!!)
                roundResultMap.putAll(it)
                notifyListener(it)
                ImLog.d(TAG, "fetchChatProductUrl success, pageIndex = $pageIndex, pageSize = ${targetAliIdList.size}")
            }.onError {
                ImLog.e(TAG, "fetchChatProductUrl error, pageSize = ${targetAliIdList.size}")
            }.onComplete {
                // The database is written only when every page has succeeded; a single failed page
                // leaves this round's results in memory only.
                if (roundSuccessCount.get() == pageCount) {
                    saveToDataBase(roundResultMap)
                }
            }.fireNetworkAsync()
        }
    }

    fun addProductPicUrlListener(listener: (Map<String, String>) -> Unit) {
        // The same lambda instance is added at most once; removal also needs that instance.
        if (mListenerList.contains(listener)) {
            return
        }
        mListenerList.add(listener)
    }

    fun removeProductPicUrlListener(listener: (Map<String, String>) -> Unit) {
        mListenerList.remove(listener)
    }

    private fun notifyListener(aliId2UrlMap: Map<String, String>) {
        // An empty page result does not wake listeners.
        if (aliId2UrlMap.isEmpty()) {
            return
        }
        mListenerList.forEach {
            it.invoke(aliId2UrlMap)
        }
    }

    private fun saveToDataBase(aliId2PicUrlMap: Map<String, String>) {
        ImLog.d(TAG, "ProductInfo save to DB, size = ${aliId2PicUrlMap.size}")
        TaskFactory.forJob {
            CLDataBaseManager.saveProductPicUrlList(mSelfAliId, aliId2PicUrlMap)
        }.fire()
    }

    /**
     * Reads memory only, so this returns null until the database load or a fetch has supplied the
     * id.
     */
    fun findProductPicUrl(targetAliId: String?): String? {
        if (targetAliId.isNullOrEmpty()) {
            return null
        }
        return mAliId2PicUrlMap[targetAliId]
    }

    /**
     * With no ids, lists the account's conversations and syncs only the targets that have no
     * cached URL. With ids, it syncs exactly those ids, cached or not.
     */
    fun syncProductPicUrl(allModifyAliIdList: List<String>? = null) {
        if (allModifyAliIdList.isNullOrEmpty()) {
            val service = ImEngine.withAliId(mSelfAliId).imConversationService
            val callback = object : ImCallback<List<RecentContactConv>?> {
                override fun onSuccess(result: List<RecentContactConv>?) {
                    //过滤掉已经有url的
                    val aliIds = result?.filter {
                        mAliId2PicUrlMap[it.targetAliId].isNullOrEmpty()
                    }?.map { it.targetAliId }
                    syncProductPicUrlInternal(aliIds)
                }

                override fun onError(t: Throwable, errMsg: String?) {
                    ImLog.e(TAG, "listConversationAliIds error, errMsg: $errMsg")
                }
            }
            // Asks for at most 1000 conversation aliIds, so conversations beyond that are not
            // synced by a full sync.
            service.listConversationAliIds(1000, callback, null)
        } else {
            syncProductPicUrlInternal(allModifyAliIdList)
        }
    }
}
