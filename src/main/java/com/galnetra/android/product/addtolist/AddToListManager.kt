/*
 * Adds a product to a favorites list for a signed-in member. handleAddToList checks sign-in and
 * passes the request to a registered ProductAddToListHandler. fetchFavoriteGroupsAndAdd loads the
 * member's groups. If there are none, it opens a dialog that names, creates and fills a new list;
 * otherwise it adds the product through addToDefaultGroup. Network calls run inside TaskFactory
 * activity jobs, and their success and error blocks show toasts and invoke the caller's onSuccess
 * or onError. The only mutable state is handler, which must be set with setHandler before
 * handleAddToList can do anything.
 */
package com.galnetra.android.product.addtolist

import android.alibaba.member.base.MemberInterface
import android.app.Activity
import androidx.fragment.app.FragmentActivity
import com.galnetra.android.app.R
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import unnamed.AccioDPLToast
import unnamed.DplLogger
import unnamed.FavoriteGroupCacheManager
import unnamed.ProductBizApiWorker

/**
 * 添加到列表功能协调器
 * 连接 UI 层与业务逻辑层，通过 Handler 接口委托调用
 */
object AddToListManager {

    private const val TAG = "AddToListManager"
    /**
     * Null until setHandler runs. A later setHandler call replaces the earlier handler, and no
     * synchronization guards it.
     */
    private var handler: ProductAddToListHandler? = null

    /**
     * 设置 Handler 实现
     * @param handler ProductAddToListHandler 的实现实例
     */
    @JvmStatic
    fun setHandler(handler: ProductAddToListHandler) {
        this.handler = handler
    }

    /**
     * 预加载收藏组数据
     * 通过 FavoriteGroupCacheManager 加载收藏组信息
     */
    fun preloadFavoriteGroups() {
        // Warms the group cache only. The callback just logs the count, so nothing here depends on
        // the result.
        FavoriteGroupCacheManager.instance.loadGroups { groups ->
            onPreloadFavoriteGroups(groups)
        }
    }

    /**
     * 处理预加载收藏组的回调
     */
    private fun onPreloadFavoriteGroups(groups: JSONArray?) {
        // A null groups array logs a count of 0.
        DplLogger.logVerbose(
            TAG,
            "preloadFavoriteGroups completed, groups count: ${groups?.size ?: 0}"
        )
    }

    /**
     * 统一处理添加到列表按钮点击事件
     * 未登录时跳转登录；已登录且 handler 已注册时委托给 handler 处理。
     *
     * @param activity 需要为 FragmentActivity
     * @param conversationId 会话 id
     */
    fun handleAddToList(
        activity: Activity,
        productId: String,
        dataSource: String,
        conversationId: String,
        requestId: String = "",
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        val memberInterface = MemberInterface.getInstance()
        // When isLoggedIn() is false, the activity goes to the sign-in page and the flow stops. No handler call and no
        // callback happens on this path.
        if (!memberInterface.isLoggedIn()) {
            memberInterface.startMemberSignInPage(activity)
            return
        }
        // A non-FragmentActivity returns silently, and neither callback fires.
        val fragmentActivity = activity as? FragmentActivity ?: return
        // With no handler registered, this call is skipped and the caller gets no onSuccess or
        // onError.
        handler?.handleAddToList(
            fragmentActivity,
            productId,
            dataSource,
            conversationId,
            requestId,
            onSuccess,
            onError
        )
    }

    /**
     * Entry point for the group-based flow. It fetches the groups asynchronously and defers all
     * branching to handleFavoriteGroups inside the callback.
     */
    internal fun fetchFavoriteGroupsAndAdd(
        activity: Activity,
        productId: String,
        dataSource: String,
        conversationId: String,
        requestId: String,
        onSuccess: (() -> Unit)?,
        onError: ((String) -> Unit)?
    ) {
        FavoriteGroupCacheManager.instance.loadGroups { groups -> // groups null or size == 0 use showCreateListDialog to add
            handleFavoriteGroups(activity, productId, dataSource, conversationId, requestId, onSuccess, onError, groups)
        }

    }

    private fun handleFavoriteGroups(
        activity: Activity,
        productId: String,
        dataSource: String,
        conversationId: String,
        requestId: String,
        onSuccess: (() -> Unit)?,
        onError: ((String) -> Unit)?,
        groups: JSONArray?
    ) {
        // For example, an array of 3 groups takes the else branch and adds directly, while an
        // empty array opens the create-list dialog.
        if (groups == null || groups.size <= 0) {
            // 没有收藏组，显示创建列表弹窗
            showCreateListDialog(
                activity = activity,
                productId = productId,
                dataSource = dataSource,
                conversationId = conversationId,
                requestId = requestId,
                onSuccess = onSuccess,
                onError = onError
            )
        } else {
            // 有收藏组，直接添加到默认组
            addProductToDefaultGroupAsync(
                activity = activity,
                productId = productId,
                dataSource = dataSource,
                conversationId = conversationId,
                requestId = requestId,
                onSuccess = onSuccess,
                onError = onError
            )
        }
    }

    /**
     * 显示创建列表弹窗，确认后创建列表并添加商品
     *
     * @param activity Activity
     * @param productId 商品ID
     * @param dataSource 数据源
     * @param conversationId 会话ID
     * @param requestId 请求ID
     * @param onSuccess 成功回调
     * @param onError 错误回调
     */
    private fun showCreateListDialog(
        activity: Activity,
        productId: String,
        dataSource: String,
        conversationId: String,
        requestId: String,
        onSuccess: (() -> Unit)?,
        onError: ((String) -> Unit)?
    ) {
        // This check is needed because the dialog requires supportFragmentManager. On failure only
        // a log line is written, and neither callback fires.
        if (activity !is FragmentActivity) {
            DplLogger.logDebug(TAG, "Activity is not FragmentActivity")
            return
        }

        val dialog = AddToNewListDialog.newInstance(
            productId = productId,
            dataSource = dataSource,
            conversationId = conversationId,
            requestId = requestId
        )

        // Callbacks fire only after this listener receives a list name, so closing the dialog
        // without confirming reports nothing back to the caller.
        dialog.setOnConfirmListener { listName ->
            createListAndAdd(
                activity = activity,
                productId = productId,
                dataSource = dataSource,
                conversationId = conversationId,
                requestId = requestId,
                onSuccess = onSuccess,
                onError = onError,
                listName = listName
            )
        }

        dialog.show(activity.supportFragmentManager, "AddToNewListDialog")
    }

    /**
     * 处理创建列表弹窗的确认回调
     */
    internal fun createListAndAdd(
        activity: Activity,
        productId: String,
        dataSource: String,
        conversationId: String,
        requestId: String,
        onSuccess: (() -> Unit)?,
        onError: ((String) -> Unit)?,
        listName: String
    ) {
        // Only reorders the arguments, putting listName second, for createGroupAndAddAsync.
        createGroupAndAddAsync(activity, listName, productId, dataSource, conversationId, requestId, onSuccess, onError)
    }

    /**
     * 异步添加产品到默认收藏组
     *
     * @param activity Activity
     * @param productId 商品ID
     * @param dataSource 数据源
     * @param conversationId 会话ID
     * @param requestId 请求ID
     * @param onSuccess 成功回调
     * @param onError 错误回调
     */
    private fun addProductToDefaultGroupAsync(
        activity: Activity,
        productId: String,
        dataSource: String,
        conversationId: String,
        requestId: String,
        onSuccess: (() -> Unit)?,
        onError: ((String) -> Unit)?
    ) {
        // This is checked on the calling thread, so a missing aliId fails fast with "User not
        // logged in" before any task starts.
        val aliId = MemberInterface.getInstance().getAliId()
        if (aliId == null) {
            DplLogger.logDebug(TAG, "aliId is null, cannot add to list")
            onError?.invoke("User not logged in")
            return
        }

        // The block's Boolean result goes to success, and an exception thrown inside it goes to
        // error.
        android.nirvana.core.async.TaskFactory.forActivityJob(activity) {
            addToDefaultGroup(aliId, conversationId, productId, dataSource, requestId)
        }
            .success { success ->
                showAddSuccess(activity, onSuccess, success)
                // showAddSuccess ignores a false result, so this branch turns false into an
                // onError call with the fixed message "Failed to add product to group".
                if (!success) {
                    onAddToDefaultGroupError(onError, RuntimeException("Failed to add product to group"))
                }
            }
            .error { e ->
                onAddToDefaultGroupError(onError, e)
            }
            .fireNetworkAsync()
    }

    /**
     * 添加到默认收藏组（在异步任务中执行）
     */
    private fun addToDefaultGroup(
        aliId: String,
        conversationId: String,
        productId: String,
        dataSource: String,
        requestId: String
    ): Boolean {
        // Unlike createGroupAndAddProduct, which passes the new group's id, this passes an empty
        // groupId.
        return addProductToList(aliId, "", conversationId, productId, dataSource, requestId)
    }

    /**
     * 显示添加成功提示
     */
    private fun showAddSuccess(
        activity: Activity,
        onSuccess: (() -> Unit)?,
        success: Boolean
    ) {
        // Only a true result shows the toast and calls onSuccess; false is left to the caller.
        if (success) {
            AccioDPLToast.showSuccess(activity, activity.getString(R.string.product_addtolist_add))
            onSuccess?.invoke()
        }
    }

    /**
     * 处理添加到默认组错误
     */
    private fun onAddToDefaultGroupError(
        onError: ((String) -> Unit)?,
        e: Exception
    ) {
        DplLogger.logDebug(TAG, "addToDefaultGroup error: $e")
        // An exception with a null message reaches the caller as "Unknown error".
        onError?.invoke(e.message ?: "Unknown error")
    }

    /**
     * 异步创建收藏组并添加产品（一站式操作）
     * UI 接收列表名称入参，内部完成创建列表 + 添加产品
     *
     * @param activity Activity
     * @param listName 收藏列表名称
     * @param productId 商品ID
     * @param dataSource 数据源
     * @param conversationId 会话ID
     * @param requestId 请求ID
     * @param onSuccess 成功回调
     * @param onError 错误回调
     */
    private fun createGroupAndAddAsync(
        activity: Activity,
        listName: String,
        productId: String,
        dataSource: String,
        conversationId: String,
        requestId: String,
        onSuccess: (() -> Unit)?,
        onError: ((String) -> Unit)?
    ) {
        // This is the same fail-fast guard as in addProductToDefaultGroupAsync, and it reports the
        // same "User not logged in" message.
        val aliId = MemberInterface.getInstance().getAliId()
        if (aliId == null) {
            DplLogger.logDebug(TAG, "aliId is null, cannot create group")
            onError?.invoke("User not logged in")
            return
        }

        android.nirvana.core.async.TaskFactory.forActivityJob(activity) {
            createGroupAndAddProduct(aliId, listName, conversationId, productId, dataSource, requestId)
        }
            .success { success ->
                onCreateGroupAndAddResult(activity, onSuccess, onError, success)
            }
            .error { e ->
                onCreateGroupAndAddError(activity, onError, e)
            }
            .fireNetworkAsync()
    }

    /**
     * 创建收藏组并添加产品（在异步任务中执行）
     */
    private fun createGroupAndAddProduct(
        aliId: String,
        listName: String,
        conversationId: String,
        productId: String,
        dataSource: String,
        requestId: String
    ): Boolean {
        // If creation fails, createFavoriteGroup throws, so addProductToList is never reached and
        // the error block handles the result.
        val groupInfo = createFavoriteGroup(aliId, listName)
        // A missing groupId makes !! throw after createFavoriteGroup has already succeeded. The
        // group then exists without the product.
        val groupId = groupInfo.getString("groupId")!!
        return addProductToList(aliId, groupId, conversationId, productId, dataSource, requestId)
    }

    /**
     * 处理创建收藏组并添加结果
     */
    private fun onCreateGroupAndAddResult(
        activity: Activity,
        onSuccess: (() -> Unit)?,
        onError: ((String) -> Unit)?,
        success: Boolean
    ) {
        // A true result calls loadGroups(true), shows the create-success toast and calls
        // onSuccess. A false result means the group was created but the add returned false, and
        // onError gets a fixed message.
        if (success) {
            FavoriteGroupCacheManager.instance.loadGroups(true)
            AccioDPLToast.showSuccess(
                activity,
                activity.getString(R.string.product_create_list_success)
            )
            onSuccess?.invoke()
        } else {
            AccioDPLToast.showText(
                activity,
                activity.getString(R.string.product_create_list_failed)
            )
            onError?.invoke("Failed to add product to group")
        }
    }

    /**
     * 处理创建收藏组并添加错误
     */
    private fun onCreateGroupAndAddError(
        activity: Activity,
        onError: ((String) -> Unit)?,
        e: Exception
    ) {
        // This receives both the RuntimeException from createFavoriteGroup and a
        // NullPointerException from a missing groupId.
        DplLogger.logDebug(TAG, "createGroupAndAddProduct error: $e")
        AccioDPLToast.showText(
            activity,
            activity.getString(R.string.product_create_list_failed)
        )
        // Falls back to "Unknown error" when the exception has no message.
        onError?.invoke(e.message ?: "Unknown error")
    }

    /**
     * 创建收藏组（在异步任务中执行）
     */
    private fun createFavoriteGroup(aliId: String, groupName: String): JSONObject {
        val response = ProductBizApiWorker().createFavoriteGroup(aliId, groupName)
        // A null response also lands in the else branch, where retMsg renders as "null" in the
        // exception text.
        if (response?.isApiSuccess == true) {
            // Parses the string stored under the "data" key into a JSONObject, from which the
            // caller reads "groupId".
            return JSON.parseObject(response.getDataAsJsonStringByDataKey("data"))
        } else {
            throw RuntimeException("Create group failed: ${response?.retMsg}")
        }
    }

    /**
     * 添加产品到收藏组（在异步任务中执行）
     */
    private fun addProductToList(
        aliId: String,
        groupId: String,
        conversationId: String,
        productId: String,
        dataSource: String,
        requestId: String
    ): Boolean {
        // Builds a one-element array describing this product. It is sent as a JSON string, with
        // roundId left empty and extend holding the text "{}".
        val entityIds = JSONArray().apply {
            add(JSONObject().apply {
                put("entityType", 0)
                put("entityId", productId)
                put("dataSource", dataSource)
                put("conversationId", conversationId)
                put("roundId", "")
                put("requestId", requestId)
                put("extend", "{}")
            })
        }
        // The payload is serialized with toJSONString, so the worker receives text rather than the
        // JSONArray object.
        val response = ProductBizApiWorker().addProductToList(aliId, groupId, entityIds.toJSONString())
        if (response?.isApiSuccess == true) {
            val returnValue = response.dataJsonObject
            // Returns true only when the API succeeds and its data object holds "data": true. A
            // missing key or a null object yields false.
            return returnValue?.getBoolean("data") ?: false
        }
        // A null response or a failed API call returns false instead of throwing, so the caller
        // sees it as an unsuccessful add rather than an error.
        return false
    }
}
