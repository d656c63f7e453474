/*
 * Drives a chat conversation list screen: it loads the list from an IM engine or a small on-disk
 * cache, filters it, sorts it and pushes it to a ConversationListView. Every row must pass a check
 * that the conversation's "accioSyncTag" extension holds a bind map with the account's bound id as
 * a key; that bound id is fetched once per login and cached. Incremental changes from
 * conversation, contact and product-picture listeners are queued, merged after a short delay and
 * applied by UpdateConversationTask on a background job. Shared UI state lives on the main thread
 * and is reached through runOnMainThread. CLFragmentLifecycleObserver ties listener registration,
 * cache saving and the first load to the hosting fragment.
 */
package com.alibaba.hermes.im.presenter

import android.alibaba.member.base.MemberInterface
import android.alibaba.track.base.model.TrackMap
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.nirvana.core.async.TaskFactory
import android.os.Looper
import android.os.SystemClock

import androidx.annotation.DrawableRes
import androidx.annotation.RequiresApi
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.galnetra.android.app.R
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.hermes.im.conversationlist.manager.CLProductPicUrlManager
import com.alibaba.hermes.im.conversationlist.model.CLItemBasicModel
import com.alibaba.hermes.im.conversationlist.model.CLItemDisplayModel
import com.alibaba.hermes.im.conversationlist.model.buildCLItemBasicModelByImConversation
import com.alibaba.hermes.im.conversationlist.model.buildCLItemContactModelByImUser
import com.alibaba.hermes.im.login.HermesLogin
import com.alibaba.hermes.im.sdk.biz.BizConversationList
import com.alibaba.im.common.ImEngine
import com.alibaba.im.common.conversation.ConversationUpdateEvent
import com.alibaba.im.common.login.ConnectionStatus
import com.alibaba.im.common.login.OnLoginStatusChangeListener
import com.alibaba.intl.android.graphics.WeakHandler
import com.alibaba.newcontact.db.dao.NContact
import com.alibaba.openatm.callback.AtmCallback
import com.alibaba.openatm.callback.ImCallback
import com.alibaba.openatm.exception.ImException
import com.alibaba.openatm.model.ImConversation
import com.alibaba.openatm.util.ImLog
import com.alibaba.openatm.util.ImUtils

import unnamed.AccioDPLToast
import unnamed.AccountListener
import unnamed.NetworkUtil
import unnamed.PreferenceHelper

/**
 * The view must also be a Fragment, since background jobs are bound to it through a cast; the
 * context is used for broadcasts, preferences and toasts.
 */
class ConversationListPresenter(
    private val mView: ConversationListView,
    private val mContext: Context,
) {

    /**
     * The hosting fragment has to add this observer to its lifecycle and call its onViewCreated
     * itself; without that no listeners are registered and nothing loads.
     */
    val clFragmentLifecycleObserver = CLFragmentLifecycleObserver()

    /**
     * Cached bound id for the current account; null or empty means it has not been fetched yet or
     * the fetch failed, so the next ensureBoundAlibabaAliId call queries again.
     */
    @Volatile
    private var mBoundAlibabaAliId: String? = null

    /**
     * Incremented on every reset; a query result is applied only if this number still matches the
     * value captured when the query started, so answers that arrive after a login or logout are
     * dropped.
     */
    @Volatile
    private var mBoundAlibabaAliIdGeneration: Int = 0

    /**
     * True while one query is in flight, so concurrent requests queue their callbacks instead of
     * starting more queries.
     */
    @Volatile
    private var mIsFetchingBoundAlibabaAliId: Boolean = false

    /**
     * Callbacks waiting for the in-flight query; touched only on the main thread, as both ensure
     * and finish hop there first.
     */
    private val mBoundAlibabaAliIdCallbacks =
        mutableListOf<(String?) -> Unit>()

    /**
     * Calls back with the bound id, querying it in the background only when it is not cached. All
     * state changes happen on the main thread. Example: three calls made while a query runs add
     * three callbacks but start one query, and all three get the same result.
     */
    private fun ensureBoundAlibabaAliId(callback: (String?) -> Unit) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnMainThread {
                ensureBoundAlibabaAliId(callback)
            }
            return
        }

        // A cached non-empty value answers at once without touching the queue.
        val boundAliId = mBoundAlibabaAliId
        if (!boundAliId.isNullOrEmpty()) {
            callback(boundAliId)
            return
        }

        // Queue first, so this callback is served by either the running query or the one about to
        // start.
        mBoundAlibabaAliIdCallbacks.add(callback)
        if (mIsFetchingBoundAlibabaAliId) {
            return
        }

        mIsFetchingBoundAlibabaAliId = true
        // Captured before the network job so a later reset makes this job's result stale.
        val generation = mBoundAlibabaAliIdGeneration
        val selfAliId = mSelfAliId?.trim().orEmpty()

        // The job is tied to the fragment, and success and failure both feed
        // finishBoundAlibabaAliIdQuery; failure counts as a null id.
        TaskFactory.forSupportFragmentJob(mView as Fragment) {
            BizConversationList.getInstance().queryBoundAlibabaAliId(selfAliId)
        }.onSuccess {
            if (generation == mBoundAlibabaAliIdGeneration) {
                finishBoundAlibabaAliIdQuery(it)
            }
        }.onError {
            if (generation == mBoundAlibabaAliIdGeneration) {
                finishBoundAlibabaAliIdQuery(null)
            }
        }.executeNetwork()
    }

    /**
     * Stores the result, clears the in-flight flag and runs every queued callback with it on the
     * main thread.
     */
    private fun finishBoundAlibabaAliIdQuery(boundAliId: String?) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnMainThread {
                finishBoundAlibabaAliIdQuery(boundAliId)
            }
            return
        }

        mBoundAlibabaAliId = boundAliId
        mIsFetchingBoundAlibabaAliId = false

        // Callbacks are run from a copy taken before the queue is cleared, so a callback that
        // calls ensureBoundAlibabaAliId again adds to a fresh queue instead of the list being
        // iterated.
        val callbacks = ArrayList(mBoundAlibabaAliIdCallbacks)
        mBoundAlibabaAliIdCallbacks.clear()

        callbacks.forEach { it(boundAliId) }
    }

    private fun registerAuthLifecycleListener() {
        MemberInterface.getInstance().addAccountListener(mAuthLifeCycle)
    }

    private fun unregisterAuthLifecycleListener() {
        MemberInterface.getInstance().removeAccountListener(mAuthLifeCycle)
    }

    /**
     * Used on account login and logout: queued callbacks are discarded without being called, and
     * any in-flight result is ignored because the generation no longer matches.
     */
    private fun resetBoundAlibabaAliId() {
        mBoundAlibabaAliIdGeneration++
        mBoundAlibabaAliId = null
        mIsFetchingBoundAlibabaAliId = false
        mBoundAlibabaAliIdCallbacks.clear()
    }

    /**
     * Runs the task inline on the main thread, otherwise posts it to the main looper handler, so
     * code after the call may run before the task does.
     */
    private fun runOnMainThread(task: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run()
        } else {
            mMainThreadHandler.post(task)
        }
    }

    /**
     * Listens for connectivity changes so the disconnect banner follows the network; must stay
     * paired with unregisterBroadcastReceiver in onDestroy.
     */
    private fun registerBroadcastReceiver() {
        mContext.registerReceiver(
            mGlobalBroadcastReceiver,
            IntentFilter().apply {
                addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            }
        )
    }

    private fun unregisterBroadcastReceiver() {
        mContext.unregisterReceiver(mGlobalBroadcastReceiver)
    }

    /**
     * Each register and unregister pair below must be given the same account id, since the
     * services are looked up per account through ImEngine.withAliId.
     */
    private fun registerConversationListener(selfAliId: String) {
        ImEngine.withAliId(selfAliId).getImConversationService()
            .addConversationListener(mConversationChangeListener)
    }

    private fun unregisterConversationListener(selfAliId: String) {
        ImEngine.withAliId(selfAliId).getImConversationService()
            .removeConversationListener(mConversationChangeListener)
    }

    private fun registerContactListener(selfAliId: String) {
        ImEngine.withAliId(selfAliId).getImContactService()
            .addContactListener(mContactListener)
    }

    private fun unregisterContactListener(selfAliId: String) {
        ImEngine.withAliId(selfAliId).getImContactService()
            .removeContactListener(mContactListener)
    }

    private fun registerIMLoginStatusChangeListener(selfAliId: String) {
        ImEngine.withAliId(selfAliId).getLoginService()
            .addLoginStatusChangeListener(mIMLoginStateChangeListener)
    }

    private fun unregisterIMLoginStatusChangeListener(selfAliId: String) {
        ImEngine.withAliId(selfAliId).getLoginService()
            .removeLoginStatusChangeListener(mIMLoginStateChangeListener)
    }

    private fun registerProductPicUrlListener(selfAliId: String) {
        CLProductPicUrlManager.getInstance(selfAliId)
            .addProductPicUrlListener(mProductPicUrlListener)
    }

    private fun unregisterProductPicUrlListener(selfAliId: String) {
        CLProductPicUrlManager.getInstance(selfAliId)
            .removeProductPicUrlListener(mProductPicUrlListener)
    }

    /**
     * Set when a full fetch starts and cleared in refreshConversationList, so further fetch
     * requests made in between are dropped.
     */
    @Volatile
    private var mIsFetchingConversations = false

    /**
     * Start time of the latest IM fetch, read by the success log and monitorFetchResult; stays -1
     * until the first fetch.
     */
    @Volatile
    private var mStartFetchConvTimeStamp = -1L

    /**
     * Reported as isFirstLoad and cleared after the first list refresh of this presenter.
     */
    @Volatile
    private var mIsFirstFetchConv = true

    // 以下字段只能在 UI 线程访问

    private var mDisplayModelMap: Map<String, CLItemDisplayModel>? = null

    /**
     * Same content as mDisplayModelMap in display order; saveCLDisplayModels caches its first
     * entries.
     */
    private var mDisplayModelList: MutableList<CLItemDisplayModel>? = null

    /**
     * Created on first use and bound to the main looper; it carries both runOnMainThread posts and
     * the delayed merge task.
     */
    private val mMainThreadHandler: WeakHandler by lazy {
        WeakHandler(Looper.getMainLooper())
    }

    /**
     * On a connectivity change it recomputes network availability and the kick-off flag of the
     * current account and hands both to the view.
     */
    private val mGlobalBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                ConnectivityManager.CONNECTIVITY_ACTION -> {
                    // 网络状态发生变化
                    mView.refreshDisconnectStatus(
                        !isNetworkAvailable(),
                        ImEngine.withAliId(mSelfAliId).loginService.isKickOff
                    )
                }
            }
        }
    }

    /**
     * Read fresh from the member service on every access, so two reads can differ across a login
     * or logout.
     */
    private val mSelfAliId: String? get() = MemberInterface.getInstance().getCurrentAccountAliId()

    /**
     * Cache and count keys include the current account id, so each account keeps its own cached
     * list and last count.
     */
    private val mSpKeyConvCache: String
        get() = "${SP_KEY_CONV_CACHE}-$mSelfAliId"

    private val mSpKeyConvCount: String
        get() = "${SP_KEY_CONV_COUNT_PREFIX}-$mSelfAliId"

    /**
     * The IM engine may call this off the main thread, so only the view update is moved there.
     * When the status becomes AUTHED a full fetch with the loading spinner starts for the reported
     * account and product-picture caching is started.
     */
    private val mIMLoginStateChangeListener = OnLoginStatusChangeListener { status, errorCode, selfAliId, imChannel ->
        ImLog.d(
            TAG,
            "IM login status changed: $status, errorCode: $errorCode, selfAliId: $selfAliId, imChannel: $imChannel"
        )
        
        val isAuthed = status == ConnectionStatus.AUTHED
        runOnMainThread {
            mView.refreshDisconnectStatus(
                !isNetworkAvailable(),
                !isAuthed && errorCode == 105  // 105 is kickoff error code
            )
        }
        
        if (isAuthed) {
            fetchConversationList(selfAliId)

            // 开启商品图片缓存
            CLProductPicUrlManager.getInstance(mSelfAliId!!).init()
        }
    }

    /**
     * Reacts to account login and logout by resetting the bound id and moving listener
     * registrations to the account named in the callback; a null or empty id is ignored.
     */
    private val mAuthLifeCycle = object : AccountListener() {

        override fun onAccountLogin(
            alibabaAliId: String?,
            ocId: String?,
            success: Boolean
        ) {
            ImLog.d(TAG, "onAccountLogin: aliId=$alibabaAliId, isSuccess=$success")

            if (alibabaAliId.isNullOrEmpty()) {
                return
            }

            runOnMainThread {
                // Reset comes first so a bound id fetched for the previous account is neither
                // reused nor applied late.
                resetBoundAlibabaAliId()
                registerConversationListener(alibabaAliId)
                registerContactListener(alibabaAliId)
                registerProductPicUrlListener(alibabaAliId)
                registerIMLoginStatusChangeListener(alibabaAliId)
                mView.refreshMemberLoginStatus(true)
            }
        }

        override fun onAccountLogout(alibabaAliId: String?, ocId: String?) {
            ImLog.d(TAG, "onAccountLogout: aliId=$alibabaAliId")

            if (alibabaAliId.isNullOrEmpty()) {
                return
            }

            runOnMainThread {
                resetBoundAlibabaAliId()
                // Display data is cleared so a later refresh or saveCLDisplayModels does not show
                // or store the logged-out account's rows.
                mDisplayModelList = null
                mDisplayModelMap = null
                unregisterConversationListener(alibabaAliId)
                unregisterContactListener(alibabaAliId)
                unregisterProductPicUrlListener(alibabaAliId)
                unregisterIMLoginStatusChangeListener(alibabaAliId)
                mView.refreshMemberLoginStatus(false)
            }
        }

    }

    /**
     * The pending merge task, kept so a new batch can cancel it before reposting.
     */
    private var mConversationUpdateTask: UpdateConversationTask? = null

    /**
     * Events not yet merged; appended and drained only on the main thread.
     */
    private val mConversationChangeEvents: MutableList<ConversationUpdateEvent> = mutableListOf()

    /**
     * Debounces change events by 100 ms: each batch cancels the pending task and posts a new one.
     * Example: batches at 0, 50 and 120 ms cancel twice and produce one merge at 220 ms covering
     * all three.
     */
    private fun submitConversationUpdateEvents(events: List<ConversationUpdateEvent>?) {
        if (events.isNullOrEmpty()) {
            return
        }
        runOnMainThread {
            // Cancel only when events are still pending; after a task has run it has cleared the
            // queue, so there is nothing to cancel.
            if (mConversationUpdateTask != null && mConversationChangeEvents.isNotEmpty()) {
                mMainThreadHandler.removeCallbacks(mConversationUpdateTask!!)
            }
            mConversationChangeEvents.addAll(events)
            mConversationUpdateTask = UpdateConversationTask()
            mMainThreadHandler.postDelayed(mConversationUpdateTask!!, 100L)
        }
    }

    /**
     * IM 会话监听
     */
    private val mConversationChangeListener = object : ImCallback<List<ConversationUpdateEvent>> {
        // Batches from the IM engine go straight into the debounced queue.
        override fun onSuccess(events: List<ConversationUpdateEvent>?) {
            submitConversationUpdateEvents(events)
        }

        override fun onError(throwable: Throwable?, msg: String?) {

        }
    }

    /**
     * IM 联系人监听
     */
    private val mContactListener: ImCallback<Map<String, NContact>> = object : ImCallback<Map<String, NContact>> {
        override fun onError(t: Throwable?, msg: String?) {}
        // A contact change becomes an update event for the conversation with that contact, so the
        // row is rebuilt with new contact data; contacts with no conversation are skipped.
        override fun onSuccess(contactMap: Map<String, NContact>?) {
            if (contactMap.isNullOrEmpty()) {
                return
            }
            ImLog.d(TAG, "contact changed, contactMap.size = ${contactMap.size}")
            val events = mutableListOf<ConversationUpdateEvent>()
            val cs = ImEngine.withAliId(mSelfAliId).imConversationService
            for (aliId in contactMap.keys) {
                val conversation = cs.findConversationByTargetAliId(aliId) ?: continue
                val event = ConversationUpdateEvent.buildUpdateEvent(mSelfAliId, conversation)
                events.add(event)
            }

            if (events.isNotEmpty()) {
                submitConversationUpdateEvents(events)
            }
        }
    }

    /**
     * 商品图片变化监听
     */
    private val mProductPicUrlListener = { aliId2UrlMap: Map<String, String> ->
        if (aliId2UrlMap.isNotEmpty()) {
            // Same as the contact listener, keyed by the aliIds whose product picture URL changed,
            // so those rows pick up the new picture.
            ImLog.d(TAG, "productPicUrl changed, aliId2UrlMap.size = ${aliId2UrlMap.size}")
            val events = mutableListOf<ConversationUpdateEvent>()
            val cs = ImEngine.withAliId(mSelfAliId).imConversationService
            for (aliId in aliId2UrlMap.keys) {
                val conversation = cs.findConversationByTargetAliId(aliId) ?: continue
                val event = ConversationUpdateEvent.buildUpdateEvent(mSelfAliId, conversation)
                events.add(event)
            }

            if (events.isNotEmpty()) {
                submitConversationUpdateEvents(events)
            }
        }
    }

    /**
     * 是否已登录
     */
    fun isLogin() = !mSelfAliId.isNullOrEmpty()

    /**
     * 加载本地会话缓存
     */
    private fun loadClDisplayModelCache() {
        // Reads the cached JSON array from the preferences file in the background, restores each
        // model keyed by its basic model id (a later duplicate id wins) and filters by the bound
        // id. It runs only after the bound id has been resolved.
        TaskFactory.forSupportFragmentJob(mView as Fragment) {
            val t1 = SystemClock.elapsedRealtime()
            val json = PreferenceHelper.getStringFromFile(mContext, SP_FILE_NAME, mSpKeyConvCache)
            val cacheList = JSON.parseArray(json)
            val cacheMap = mutableMapOf<String, CLItemDisplayModel>()
            if (!cacheList.isNullOrEmpty()) {
                for (index in 0 until cacheList.size) {
                    val json = cacheList.getJSONObject(index)
                    val model = CLItemDisplayModel.restoreFromJson(json)
                    cacheMap[model.basicModel.id] = model
                }
            }
            ImLog.d(TAG, "loadClDisplayModelCache time: ${SystemClock.elapsedRealtime()-t1}")
            // Filtering here reads mBoundAlibabaAliId; if it is empty the result is an empty map.
            filterDisplayModelsByBoundAlibabaAliId(cacheMap)
        }.onSuccess {
            refreshConversationList(it)
        }.onError {
            ImLog.e(TAG, "loadClDisplayModelCache error: $it")
        }.onComplete {
            // Runs after success or failure, so the cached rows are shown first and then replaced
            // by a fresh IM fetch without the spinner.
            fetchConversationList(mSelfAliId!!, false)
        }.executeDefault()
    }

    /**
     * 拉取会话列表，会从IM SDK拉取，不包含本地缓存
     */
    @SuppressLint("BinaryOperationInTimber")
    private fun fetchConversationList(selfAliId: String?, showLoading: Boolean = true) {
        // A missing id means no account, so nothing is fetched and the fetching flag stays
        // unchanged.
        if (selfAliId.isNullOrEmpty()) {
            return
        }

        // The flag is cleared only by refreshConversationList, so every path that sets it has to
        // end in a refresh.
        if (mIsFetchingConversations) {
            return  // 重复拉取，直接丢弃
        }

        mIsFetchingConversations = true
        
        if (showLoading) {
            runOnMainThread { 
                mView.showLoading()
            }
        }

        fetchConversationListFromImEngine(selfAliId)
    }

    /**
     * 从 IM SDK 中拉取会话列表
     */
    private fun fetchConversationListFromImEngine(selfAliId: String) {
        // Asks the account's conversation service for the list; success goes through bound-id
        // filtering and sorting, failure publishes an empty list so the loading state ends.
        mStartFetchConvTimeStamp = SystemClock.elapsedRealtime()
        
        val callback = object : ImCallback<List<ImConversation>> {
            override fun onSuccess(conversations: List<ImConversation>?) {
                ImLog.d(
                    TAG,
                    "fetchConversationListFromImEngine success, conversation size = ${conversations?.size ?: 0} " +
                            "cost: ${SystemClock.elapsedRealtime() - mStartFetchConvTimeStamp}"
                )

                // Results for a view that is no longer alive are dropped.
                if (mView.isAlive) {
                    handleFullConversationFromIM(conversations)
                }
            }

            override fun onError(t: Throwable?, msg: String?) {
                ImLog.d(TAG, "fetchConversationListFromImEngine error, msg is $msg")
                

                // A failed fetch is reported with a count of zero.
                monitorFetchResult(0)
                
                // 即使出错也要重置加载状态
                if (mView.isAlive) {
                    runOnMainThread {
                        refreshConversationList(emptyMap())
                    }
                }
            }
        }

        // The callback may arrive on any thread; every UI-facing step it triggers hops to the main
        // thread.
        ImEngine.withAliId(selfAliId)
            .imConversationService
            .listConversations(0, 1, callback, null)
    }

    /**
     * Builds display models in input order, keyed by conversation id. A conversation is skipped
     * when it has no last message or fails the bound-id check; each check also sends a validation
     * report. Contact data and product picture URL are looked up per remote aliId.
     */
    private fun filterAndBuildDisplayModels(
        conversations: List<ImConversation>?
    ) = LinkedHashMap<String, CLItemDisplayModel>(PREDICTED_MAX_CONV_COUNT).apply {
        conversations?.forEach { conversation ->
            if (!conversation.hasLastMsg() || !isConversationMatchedBoundAlibabaAliId(conversation)) {
                return@forEach
            }

            // The self aliId used for the contact and picture lookups is taken from the
            // conversation's own model, not from the current account.
            val basicModel = buildCLItemBasicModelByImConversation(conversation)
            val selfAliId = basicModel.selfAliId
            val remoteAliId = basicModel.targetAliId

            val contactModel = buildCLItemContactModelByImUser(ImEngine.withAliId(selfAliId)
                .imContactService
                .getUser(remoteAliId))

            val productPicUrl = CLProductPicUrlManager.getInstance(selfAliId).findProductPicUrl(remoteAliId)
            put(
                basicModel.id,
                CLItemDisplayModel(
                    basicModel,
                    contactModel,
                    productPicUrl
                )
            )
        }
    }

    /**
     * Keeps only models whose stored sync tag matches the bound id, in source order. With no bound
     * id the result is empty, so nothing is shown until the id is known.
     */
    private fun filterDisplayModelsByBoundAlibabaAliId(
        sourceMap: Map<String, CLItemDisplayModel>
    ) = LinkedHashMap<String, CLItemDisplayModel>(PREDICTED_MAX_CONV_COUNT).apply {
        if (mBoundAlibabaAliId.isNullOrEmpty()) {
            return@apply
        }

        // Every model is validated and reported, including ones already checked when they were
        // built.
        sourceMap.forEach { (convId, model) ->
            val result = validateAccioSyncTagWithBoundAlibabaAliId(model.basicModel.accioSyncTag)
            reportAccountValidation(model.basicModel, result)
            if (result.matched) {
                put(convId, model)
            }
        }
    }

    /**
     * Checks the raw "accioSyncTag" extension of an IM conversation and reports the outcome.
     */
    private fun isConversationMatchedBoundAlibabaAliId(imConv: ImConversation): Boolean {
        val result = validateAccioSyncTagWithBoundAlibabaAliId(imConv.extension?.get("accioSyncTag"))
        reportAccountValidation(imConv, result)
        return result.matched
    }

    /**
     * 处理IM SDK返回的全量会话列表
     */
    private fun handleFullConversationFromIM(conversations: List<ImConversation>?) {
        // The list is processed only once the bound id is known; without one, an empty list is
        // shown and a zero count is reported.
        ensureBoundAlibabaAliId { boundAliId ->
            if (boundAliId.isNullOrEmpty()) {
                ImLog.d(TAG, "handleFullConversationFromIM empty boundAliId")
                monitorFetchResult(0)
                refreshConversationList(emptyMap())
                return@ensureBoundAlibabaAliId
            }

            // Filtering and sorting run on a fragment-bound background job; errors fall back to an
            // empty list.
            TaskFactory.forSupportFragmentJob(mView as Fragment) {
                // 过滤并排序
                val displayModelMap = filterAndBuildDisplayModels(conversations)
                sortConversations(displayModelMap)
            }.onSuccess {
                ImLog.d(TAG, "handleFullConversationFromIM complete, size=${it.size}")
                monitorFetchResult(it.size)
                refreshConversationList(it)
            }.onError {
                ImLog.d(TAG, "handleFullConversationFromIM error, errMsg is ${it.message}")
                monitorFetchResult(0)
                refreshConversationList(emptyMap())
            }.executeNetwork()
        }
    }

    /**
     * 按照会话的置顶状态和最新时间排序
     * @return 排序后的集合
     */
    private fun sortConversations(conversationMap: LinkedHashMap<String, CLItemDisplayModel>): LinkedHashMap<String, CLItemDisplayModel> {
        // Returns a new map ordered pinned rows first, then by latest timestamp descending.
        // Example: pinned at 100, unpinned at 300, unpinned at 200 gives pinned 100, then 300,
        // then 200. The sort is stable, so equal keys keep input order.
        val t1 = SystemClock.elapsedRealtime()
        // Sorting by "not pinned" puts false before true, so pinned rows come first.
        val sortedEntries = conversationMap.entries.sortedWith(
            compareBy(
                { !it.value.basicModel.isTop }, // 置顶的优先排在上边
                { -it.value.basicModel.latestTimeStamp }, // 时间戳越大，值越小排在越前边
            )
        )
        // A fresh LinkedHashMap keeps the sorted order for callers that iterate the values.
        val result = LinkedHashMap<String, CLItemDisplayModel>(PREDICTED_MAX_CONV_COUNT)
        for (entry in sortedEntries) {
            result[entry.key] = entry.value
        }
        ImLog.d(TAG, "sort conversations cost ${SystemClock.elapsedRealtime() - t1}ms, sort size = ${conversationMap.size}")
        return result
    }

    /**
     * 刷新会话列表
     */
    private fun refreshConversationList(displayModelMap: Map<String, CLItemDisplayModel>) {
        // Publishes a list and ends the fetching state. The input is filtered again by bound id,
        // so validation reports are sent once more; when no account is logged in the list becomes
        // empty. Fields it writes are the UI-thread fields.
        val filteredDisplayModelMap = if (isLogin()) {
            filterDisplayModelsByBoundAlibabaAliId(displayModelMap)
        } else {
            emptyMap()
        }

        // Map and list are replaced together so lookups by id and the displayed order stay in
        // step.
        mDisplayModelMap = filteredDisplayModelMap
        val displayModelList = filteredDisplayModelMap.values.toMutableList()
        mDisplayModelList = displayModelList
        
        mView.refreshConversationList(displayModelList)
        
        mIsFetchingConversations = false
        // The stored count becomes lastCount in the next monitorFetchResult.
        mIsFirstFetchConv = false

        // 记录会话数量
        PreferenceHelper.putIntInFile(
            mContext,
            SP_FILE_NAME,
            mSpKeyConvCount,
            filteredDisplayModelMap.size
        )
    }

    /**
     * The mute, unmute, pin, unpin and delete actions share one pattern: an empty id fails at
     * once, a true result shows the success text with an icon, and a false or null result or an
     * error shows the failure text without one.
     */
    fun muteConversation(conversationId: String) {
        if (conversationId.isEmpty()) {
            showToast(R.string.common_failed)
            return
        }
        val service = ImEngine.withAliId(mSelfAliId).imConversationService
        // Callbacks may arrive off the main thread, so each toast is moved there.
        service.mute(conversationId, object : ImCallback<Boolean> {
            override fun onSuccess(result: Boolean?) {
                runOnMainThread {
                    showToast(
                        if (result == true) R.string.cl_muted else R.string.common_failed,
                        if (result == true) R.drawable.ic_cl_success else 0
                    )
                }
            }

            override fun onError(throwable: Throwable?, msg: String?) {
                runOnMainThread { showToast(R.string.common_failed) }
            }
        })
    }

    fun unmuteConversation(conversationId: String) {
        if (conversationId.isEmpty()) {
            showToast(R.string.common_failed)
            return
        }
        val service = ImEngine.withAliId(mSelfAliId).imConversationService
        service.unmute(conversationId, object : ImCallback<Boolean> {
            override fun onSuccess(result: Boolean?) {
                runOnMainThread {
                    showToast(
                        if (result == true) R.string.cl_unmuted else R.string.common_failed,
                        if (result == true) R.drawable.ic_cl_success else 0
                    )
                }
            }

            override fun onError(throwable: Throwable?, msg: String?) {
                runOnMainThread { showToast(R.string.common_failed) }
            }
        })
    }

    fun pinConversation(conversationId: String) {
        if (conversationId.isEmpty()) {
            showToast(R.string.common_failed)
            return
        }
        val service = ImEngine.withAliId(mSelfAliId).imConversationService
        service.pinConversation(conversationId, object : ImCallback<Boolean> {
            override fun onSuccess(result: Boolean?) {
                runOnMainThread {
                    showToast(
                        if (result == true) R.string.cl_pined_to_top else R.string.common_failed,
                        if (result == true) R.drawable.ic_cl_success else 0
                    )
                }
            }

            override fun onError(throwable: Throwable?, msg: String?) {
                runOnMainThread { showToast(R.string.common_failed) }
            }
        })
    }

    fun unpinConversation(conversationId: String) {
        if (conversationId.isEmpty()) {
            showToast(R.string.common_failed)
            return
        }
        val service = ImEngine.withAliId(mSelfAliId).imConversationService
        service.unpinConversation(conversationId, object : ImCallback<Boolean> {
            override fun onSuccess(result: Boolean?) {
                runOnMainThread {
                    showToast(
                        if (result == true) R.string.cl_unpinned else R.string.common_failed,
                        if (result == true) R.drawable.ic_cl_success else 0
                    )
                }
            }

            override fun onError(throwable: Throwable?, msg: String?) {
                runOnMainThread { showToast(R.string.common_failed) }
            }
        })
    }

    /**
     * On success the full list is fetched again without the spinner; that fetch is dropped if
     * another one is still running.
     */
    fun markAllRead() {
        val service = ImEngine.withAliId(mSelfAliId).imConversationService
        service.markAllReaded(object : ImCallback<Any> {
            override fun onSuccess(result: Any?) {
                runOnMainThread { 
                    showToast(R.string.cl_marked_all_as_read, R.drawable.ic_cl_success)
                    fetchConversationList(mSelfAliId, false)
                }
            }

            override fun onError(throwable: Throwable?, msg: String?) {
                runOnMainThread { showToast(R.string.common_failed) }
            }
        })
    }

    /**
     * Same result handling as the other conversation actions; the last argument of
     * deleteConversation is passed as null.
     */
    fun removeConversation(conversationId: String) {
        if (conversationId.isEmpty()) {
            showToast(R.string.common_failed)
            return
        }
        val service = ImEngine.withAliId(mSelfAliId).imConversationService
        service.deleteConversation(conversationId, object : ImCallback<Boolean> {
            override fun onSuccess(result: Boolean?) {
                runOnMainThread {
                    showToast(
                        if (result == true) R.string.cl_deleted else R.string.common_failed,
                        if (result == true) R.drawable.ic_cl_success else 0
                    )
                }
            }

            override fun onError(throwable: Throwable?, msg: String?) {
                runOnMainThread { showToast(R.string.common_failed) }
            }
        }, null)
    }

    /**
     * Retries the IM connection: offline shows an error, no member account starts the member login
     * flow, otherwise IM login is started for the current account; a thrown exception or a
     * reported error shows a failure toast.
     */
    fun tryLoginIM() {
        if (!isNetworkAvailable()) {
            showToast(R.string.common_error)
            return
        }

        // Preparing and starting the member login are called in that order.
        val memberService = MemberInterface.getInstance()
        if (!memberService.hasAccountLogin()) {  // 未登录
            memberService.prepareLogin(mContext)
            memberService.startLogin(mContext)
            return
        }

        // Nothing is done on success here.
        try {
            HermesLogin.doLogin(mSelfAliId, object : AtmCallback<Boolean> {
                override fun onSuccess(result: Boolean?, curImChannel: String?) {

                }

                override fun onError(exception: ImException?, curImChannel: String?) {
                    showToast(R.string.common_failed)
                }
            }, null)
        } catch (e: Exception) {
            ImLog.e(TAG, "tryLoginIM error: ${e.message}")
            showToast(R.string.common_failed)
        }
    }

    fun isNetworkAvailable(): Boolean = NetworkUtil.isNetworkAvailable()

    /**
     * Decides whether a sync tag belongs to the bound id and gives a reason for the result. The
     * tag must be a JSON object whose "accioBindMap" is a non-empty object, given directly or as a
     * JSON string. Example: a tag with accioBindMap {"A":...} matches bound id "A" with reason "",
     * and bound id "B" gets "accio_bind_map_mismatch".
     */
    private fun validateAccioSyncTagWithBoundAlibabaAliId(
        accioSyncTag: String?
    ): AccountValidationResult {
        // Read once into a local so the value cannot change between the check and the lookup.
        val boundAliIdValue = mBoundAlibabaAliId
        if (boundAliIdValue.isNullOrEmpty()) {
            return AccountValidationResult(false, "empty_bound_ali_id", null)
        }

        if (accioSyncTag.isNullOrEmpty()) {
            return AccountValidationResult(false, "empty_accio_sync_tag", null)
        }

        // A tag that fails to parse yields the "invalid_accio_sync_tag" result instead of an
        // exception.
        val accioSyncTagJson = parseAccioSyncTag(accioSyncTag)
            ?: return AccountValidationResult(false, "invalid_accio_sync_tag", null)

        val accioBindMapValue = accioSyncTagJson["accioBindMap"]
            ?: return AccountValidationResult(false, "empty_accio_bind_map", null)
        // An empty string counts as a missing map, not as a parse failure.
        if ((accioBindMapValue is String) && accioBindMapValue.isEmpty()) {
            return AccountValidationResult(false, "empty_accio_bind_map", null)
        }

        // A value that is neither a JSON object nor a string yields "invalid_accio_bind_map".
        val accioBindMap = parseAccioBindMap(accioBindMapValue)
            ?: return AccountValidationResult(false, "invalid_accio_bind_map", null)
        if (accioBindMap.isEmpty()) {
            return AccountValidationResult(false, "empty_accio_bind_map", accioBindMap)
        }

        // Only the keys are compared; the values in the map are not read.
        val matched = accioBindMap.containsKey(boundAliIdValue)
        return AccountValidationResult(
            matched = matched,
            reason = if (matched) "" else "accio_bind_map_mismatch",
            accioBindMap = accioBindMap
        )
    }

    /**
     * Parse errors are logged and turned into null.
     */
    private fun parseAccioSyncTag(accioSyncTag: String?): JSONObject? {
        return try {
            JSON.parseObject(accioSyncTag)
        } catch (e: Exception) {
            ImLog.d(TAG, "parse accioSyncTag error: ${e.message}")
            null
        }
    }

    /**
     * Accepts an already parsed object or a JSON string; other types and parse failures return
     * null.
     */
    private fun parseAccioBindMap(accioBindMapValue: Any?): JSONObject? {
        return try {
            when (accioBindMapValue) {
                is JSONObject -> accioBindMapValue
                is String -> JSON.parseObject(accioBindMapValue)
                else -> null
            }
        } catch (e: Exception) {
            ImLog.d(TAG, "parse accioBindMap error: ${e.message}")
            null
        }
    }

    /**
     * Both overloads reduce their source to conversation id, self and target aliIds and pass them
     * on, so a report looks the same for raw IM conversations and cached models.
     */
    private fun reportAccountValidation(
        imConv: ImConversation,
        result: AccountValidationResult
    ) {
        reportAccountValidation(
            cId = imConv.id,
            selfAliId = imConv.selfAliId,
            targetAliId = imConv.user?.aliId,
            result = result
        )
    }

    private fun reportAccountValidation(basicModel: CLItemBasicModel, result: AccountValidationResult) {
        reportAccountValidation(basicModel.id, basicModel.selfAliId, basicModel.targetAliId, result)
    }

    /**
     * Logs and tracks one validation result. Every aliId is masked first, and the bind map size
     * counts keys before masking.
     */
    private fun reportAccountValidation(
        cId: String?,
        selfAliId: String?,
        targetAliId: String?,
        result: AccountValidationResult
    ) {
        // Built once and reused by the log line and the tracking map.
        val accioBindMapForLog = maskedAccioBindMapForLog(result.accioBindMap)
        ImLog.d(
            TAG,
            "account validation: matched=${result.matched}, reason=${result.reason}, " +
                "cId=$cId, selfAliId=${maskAliIdForLog(selfAliId)}, targetAliId=${maskAliIdForLog(targetAliId)}, " +
                "bindAliId=${maskAliIdForLog(mBoundAlibabaAliId)}, accioBindMap=$accioBindMapForLog, " +
                "accioBindMapSize=${result.accioBindMap?.size ?: 0}"
        )

        // One tracking event per validated conversation, so a refresh of many rows sends many
        // events.
        TrackMap().run {
            addMap("matched", result.matched.toString())
            addMap("reason", result.reason)
            addMap("cId", cId.orEmpty())
            addMap("selfAliId", maskAliIdForLog(selfAliId))
            addMap("targetAliId", maskAliIdForLog(targetAliId))
            addMap("bindAliId", maskAliIdForLog(mBoundAlibabaAliId))
            addMap("accioBindMap", accioBindMapForLog)
            addMap("accioBindMapSize", (result.accioBindMap?.size ?: 0).toString())
            ImUtils.monitorUT("AccioIMConversationAccountValidation", this)
        }
    }

    /**
     * Masks each key and joins them with commas; keys that mask to the same text collapse into one
     * entry, so the list can be shorter than accioBindMapSize.
     */
    private fun maskedAccioBindMapForLog(accioBindMap: JSONObject?): String {
        if (accioBindMap.isNullOrEmpty()) {
            return ""
        }

        return accioBindMap.keys
            .map { maskAliIdForLog(it) }
            .toSet()
            .joinToString(",")
    }

    /**
     * Keeps only the last four characters behind four asterisks. Example: "12345678" becomes
     * "****5678"; an id of four or fewer characters becomes just "****", and null or empty gives
     * "".
     */
    private fun maskAliIdForLog(aliId: String?): String {
        if (aliId.isNullOrEmpty()) {
            return ""
        }
        if (aliId.length <= 4) {
            return "****"
        }
        return "****" + aliId.takeLast(4)
    }

    /**
     * An icon resource of 0 means a plain text toast.
     */
    private fun showToast(@StringRes textRes: Int, @DrawableRes iconRes: Int = 0) {
        val context = mContext
        val text = context.getString(textRes)
        if (iconRes != 0) {
            AccioDPLToast.showWithIcon(mContext, text, iconRes)
        } else {
            AccioDPLToast.showText(context, text)
        }
    }

    /**
     * 合并会话变更事件并刷新会话列表
     */
    inner class UpdateConversationTask : Runnable {
        
        /**
         * Runs on the main thread from the handler: it snapshots the queued events and the current
         * map, clears the queue, then merges in a background job. Events queued while the job runs
         * wait for the next task.
         */
        @RequiresApi(24)
        override fun run() {
            // The copies keep the background job from touching main-thread collections.
            val events = ArrayList(mConversationChangeEvents)
            val displayModelsMap = LinkedHashMap(mDisplayModelMap ?: emptyMap())
            mConversationChangeEvents.clear()

            TaskFactory.forSupportFragmentJob(mView as Fragment) {
                val t1 = SystemClock.elapsedRealtime()
                // One event per conversation id remains after merging; see
                // buildDeduplicatedEventMap.
                val representativeEvents = buildDeduplicatedEventMap(events)
                ImLog.d(TAG, "UpdateConversationTask: deduplicatedEventMap size = ${representativeEvents.size}")
                when {
                    else -> {
                        val changedConversations = mutableListOf<ImConversation>()

                        // Type 2 removes the row; types 1 and 3 either mark the conversation for
                        // rebuilding or remove it when it no longer matches the bound id; other
                        // types are ignored.
                        representativeEvents.forEach { (convId, item) ->

                            when (item.type) {
                                // 类型 2：从列表中移除
                                2 -> {
                                    displayModelsMap.remove(convId)
                                }

                                1, 3 -> {
                                    item.conversation?.let {
                                        // A conversation that stops matching after a change is
                                        // removed from the list even if it was shown before.
                                        if (isConversationMatchedBoundAlibabaAliId(it)) {
                                            changedConversations.add(it)
                                        } else {
                                            displayModelsMap.remove(convId)
                                        }
                                    }
                                }
                            }
                        }

                        Pair(changedConversations, displayModelsMap)
                    }
                }.let { (changedConversations, displayModelsMap) ->
                    val t2 = SystemClock.elapsedRealtime()
                    // Rebuilds only the changed conversations and overwrites their old entries, so
                    // unchanged rows keep their models.
                    val newSelectedMap = filterAndBuildDisplayModels(changedConversations)
                    val t3 = SystemClock.elapsedRealtime()
                    for ((key, value) in newSelectedMap) {
                        displayModelsMap[key] = value
                    }

                    val t4 = SystemClock.elapsedRealtime()
                    // Re-sorting after the merge moves changed rows to their new place by pin
                    // state and timestamp.
                    val result = sortConversations(displayModelsMap)
                    val t5 = SystemClock.elapsedRealtime()
                    ImLog.d(TAG, "total:${t5 - t1}ms " +
                            "mergeEvents:${t2-t1}ms rebuildModel:${t3 - t2}ms refreshModel:${t4 - t3}ms sort:${t5 - t4}ms")
                    result
                }
            }.onSuccess {
                refreshConversationList(it)
            }.executeDatabase()
        }
        
        /**
         * 按 conversationId 构建去重的 eventMap
         */
        private fun buildDeduplicatedEventMap(
            eventsList: List<ConversationUpdateEvent>
        ): Map<String, ConversationUpdateEvent> {
            // Merges events per conversation id in arrival order. Type 1 always replaces. Type 2
            // replaces unless a type 1 is stored. Type 3 replaces what is stored. Example: 1 then
            // 2 keeps 1; 2 then 1 gives 1; 1 then 3 gives 3; 3 then 2 gives 2.
            val map = HashMap<String, ConversationUpdateEvent>()
            eventsList.forEach { item ->
                when (item.type) {
                    1 -> {
                        map[item.conversationId] = item
                    }
                    2 -> {
                        if (map.containsKey(item.conversationId)) {
                            // 已存在类型 1 的事件时保持原样
                            val existing = map[item.conversationId]!!
                            if (existing.type != 1) {
                                map[item.conversationId] = item
                            }
                        } else {
                            // 不存在：直接放入
                            map[item.conversationId] = item
                        }
                    }
                    3 -> {
                        if (map.containsKey(item.conversationId)) {
                            val existing = map[item.conversationId]!!
                            if (!(existing.type == 1 && item.type == 2)) {
                                map[item.conversationId] = item
                            }
                        } else {
                            // 不存在：直接放入
                            map[item.conversationId] = item
                        }
                    }
                }
            }
            return map
        }
        
    }

    /**
     * Preference file and key names shared by the cache save, cache load and count tracking.
     */
    companion object {
        private const val TAG = "ConversationListPresenter-log"
        private const val SP_FILE_NAME = "_conversation_list"
        private const val SP_KEY_CONV_CACHE = "conv_cache"
        private const val SP_KEY_CONV_COUNT_PREFIX = "conv_count"

        // 会话 Map 的初始容量
        private const val PREDICTED_MAX_CONV_COUNT = 1024
    }

    /**
     * Outcome of one bound-id check: reason is empty only when matched, and the parsed map is kept
     * when parsing got that far so reports can show its keys.
     */
    class AccountValidationResult(
        val matched: Boolean,
        val reason: String,
        val accioBindMap: JSONObject?
    )

    /**
     * Fragment 的生命周期注册
     */
    inner class CLFragmentLifecycleObserver : DefaultLifecycleObserver {

        /**
         * Registers the account and network listeners; the IM listeners are added only when an
         * account is logged in now, otherwise mAuthLifeCycle adds them on login.
         */
        override fun onCreate(owner: LifecycleOwner) {
            registerAuthLifecycleListener()
            registerBroadcastReceiver()

            if (isLogin()) {
                registerConversationListener(mSelfAliId!!)
                registerContactListener(mSelfAliId!!)
                registerProductPicUrlListener(mSelfAliId!!)
                registerIMLoginStatusChangeListener(mSelfAliId!!)
            }
        }

        /**
         * The cache is written on every pause, so it holds the latest rows of the current account.
         */
        override fun onPause(owner: LifecycleOwner) {
            saveCLDisplayModels()
        }

        /**
         * Mirrors onCreate. IM listeners are removed for the account logged in at this moment,
         * which is the account mAuthLifeCycle last registered them for.
         */
        override fun onDestroy(owner: LifecycleOwner) {
            unregisterAuthLifecycleListener()
            unregisterBroadcastReceiver()

            if (isLogin()) {
                unregisterConversationListener(mSelfAliId!!)
                unregisterContactListener(mSelfAliId!!)
                unregisterProductPicUrlListener(mSelfAliId!!)
                unregisterIMLoginStatusChangeListener(mSelfAliId!!)
            }
        }

        /**
         * Not a lifecycle callback, so the fragment has to call it. When logged in it starts
         * product-picture caching, waits for the bound id and then either shows an empty list or
         * loads the cache, which in turn starts the IM fetch.
         */
        fun onViewCreated(owner: LifecycleOwner) {
            if (isLogin()) {
                // 初始化 ProductPicUrlManager
                CLProductPicUrlManager.getInstance(mSelfAliId!!).init()
                // Without a bound id nothing is loaded, because every row would fail the check
                // anyway.
                ensureBoundAlibabaAliId { boundAliId ->
                    if (boundAliId.isNullOrEmpty()) {
                        refreshConversationList(emptyMap())
                    } else {
                        loadClDisplayModelCache()
                    }
                }
            }
        }

    }

    /**
     * 持久化本地会话缓存
     */
    private fun saveCLDisplayModels() {
        // Saves the first ten displayed rows as JSON under the current account's key.
        if (!isLogin()) {
            return
        }

        // An empty or missing list writes an empty string, replacing any earlier cache.
        val json = mDisplayModelList.let {
            // 只缓存前 10 个会话
            if (!it.isNullOrEmpty()) {
                JSON.toJSONString(it.take(10))
            } else {
                ""
            }
        }

        // Written to a file-backed preference and read back by loadClDisplayModelCache on the next
        // start.
        PreferenceHelper.putStringInFile(mContext, SP_FILE_NAME, mSpKeyConvCache, json)
    }

    /**
     * 监控会话列表的拉取结果
     */
    @SuppressLint("BinaryOperationInTimber")
    private fun monitorFetchResult(count: Int) {
        // 未登录直接 return
        if (!isLogin()) {
            return
        }
        // The count saved by the previous refresh, 0 when none was saved.
        val lastCount = PreferenceHelper.getIntFromFile(mContext, SP_FILE_NAME, mSpKeyConvCount, 0)
        val loadDuration = SystemClock.elapsedRealtime() - mStartFetchConvTimeStamp
        // A fetch counts as failed only when it returned nothing while the previous refresh had
        // rows. Example: lastCount 5 and count 0 is a failure; lastCount 0 and count 0 is a
        // success.
        val isSuccess = lastCount <= 0 || count != 0
        TrackMap().run {
            // Duration runs from the start of the latest IM fetch, so it includes bound-id
            // resolution and the background filtering.
            addMap("result", isSuccess)
            addMap("count", count)
            addMap("lastCount", lastCount)
            addMap("isFirstLoad", mIsFirstFetchConv)
            addMap("loadDuration", loadDuration)
            ImLog.d(TAG, "monitorFetchResult, loadDuration = $loadDuration")
            ImUtils.monitorUT("ConversationListFetchResult", this)
        }
    }
}
