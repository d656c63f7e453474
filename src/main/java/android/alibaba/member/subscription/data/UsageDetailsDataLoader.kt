package android.alibaba.member.subscription.data

import android.alibaba.member.subscription.data.model.UserMessageBillItem
import android.nirvana.core.async.TaskFactory
import com.alibaba.fastjson.JSONObject
import com.alibaba.intl.android.mtop.MtopClient
import com.alibaba.intl.android.mtop.MtopRequestWrapper
import com.taobao.login4android.Login

/**
 * Pages through the member's credit bills (newest first). The first page of the last load is kept
 * and handed out at once on the same account's next first-page load, before the network answer replaces it.
 * Answers arrive on the main thread. The API name is this build's own: the tree names none.
 */
class UsageDetailsDataLoader private constructor() {

    interface LoadCallback {
        fun onSuccess(bills: List<UserMessageBillItem>)
        fun onError(error: String)
    }

    interface FirstPageLoadCallback : LoadCallback {
        fun onCacheLoaded(bills: List<UserMessageBillItem>)
    }

    private var nextPage = 1
    private var hasMore = false
    private var loadingMore = false
    private var generation = 0
    private var cachedFirstPage: List<UserMessageBillItem>? = null
    private var cachedAccountId: String? = null

    fun isLoadingMore(): Boolean = loadingMore

    fun hasMorePages(): Boolean = hasMore

    fun loadFirstPage(callback: FirstPageLoadCallback) {
        // A first-page load supersedes any page still in flight.
        val gen = ++generation
        loadingMore = false
        // The kept page is the signed-in account's only.
        val accountId = Login.getUserId()
        if (accountId == cachedAccountId) cachedFirstPage?.let { callback.onCacheLoaded(it) }
        fetch(1, gen, object : LoadCallback {
            override fun onSuccess(bills: List<UserMessageBillItem>) {
                cachedFirstPage = bills
                cachedAccountId = accountId
                callback.onSuccess(bills)
            }

            override fun onError(error: String) = callback.onError(error)
        })
    }

    fun loadNextPage(callback: LoadCallback) {
        if (loadingMore || !hasMore) return
        loadingMore = true
        fetch(nextPage, generation, object : LoadCallback {
            override fun onSuccess(bills: List<UserMessageBillItem>) {
                loadingMore = false
                callback.onSuccess(bills)
            }

            override fun onError(error: String) {
                loadingMore = false
                callback.onError(error)
            }
        })
    }

    private fun fetch(page: Int, gen: Int, callback: LoadCallback) {
        TaskFactory.forJob<JSONObject> {
            val request = MtopRequestWrapper.build(API_BILL_LIST, "1.0", "POST")
            request.addRequestParameters("pageNo", page)
            request.addRequestParameters("pageSize", PAGE_SIZE)
            request.setNeedLogin(true)
            MtopClient.syncRequest(request, JSONObject::class.java) ?: JSONObject()
        }.success { answer ->
            if (gen != generation) return@success
            val bills = answer.getJSONArray("bills")?.toJavaList(UserMessageBillItem::class.java).orEmpty()
            hasMore = answer.getBooleanValue("hasMore")
            nextPage = page + 1
            callback.onSuccess(bills)
        }.error { e ->
            if (gen != generation) return@error
            callback.onError(e?.message ?: "load failed")
        }.fireNetworkAsync()
    }

    companion object {
        const val API_BILL_LIST = "mtop.alibaba.intl.buyeragent.user.account.credit.bill.list"
        const val PAGE_SIZE = 20

        private val sInstance by lazy { UsageDetailsDataLoader() }

        @JvmStatic
        fun getInstance(): UsageDetailsDataLoader = sInstance
    }
}
