/*
 * Coordinates two separately fetched screens of product-detail JSON, keyed by product id.
 * loadProductDetail starts a first-screen job and a second-screen job, and each result lands in
 * its own 50-entry LruCache. Each product id has at most one callback. A first-screen result
 * always notifies it with whatever second-screen data is cached, while a second-screen result
 * notifies it only once the first screen is cached. registerCallback delivers cached data at once,
 * falling back to a skeleton built from the preview model stored by putPassModel, and first-screen
 * data is also persisted to and prefetched from ProductDetailDbManager.
 */
package unnamed

import androidx.collection.LruCache

import android.nirvana.core.async.TaskFactory

import com.galnetra.android.app.R
import com.galnetra.android.product.base.model.DetailPassModel
import com.galnetra.android.product.detail.database.ProductDetailDbManager
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

/**
 * 商品详情数据服务
 * 负责管理二屏数据的缓存和回调
 */
object ProductDetailService {

    /**
     * Tag passed to every DplLogger call in this object.
     */
    private const val LOG_TAG = "ProductDetailService-log"

    // 首屏数据内存缓存（仅存在于内存中，app进程存活期间）
    private val firstFloorCache = LruCache<String, JSONObject>(50)

    // 二屏数据缓存
    private val secondDataCache = LruCache<String, JSONObject>(50)

    // PassModel缓存（包含预览数据）
    private val passModelCache = LruCache<String, DetailPassModel>(50)

    // 回调注册表: productId -> callback(firstFloorData, secondData)
    private val callbacks = mutableMapOf<String, (JSONObject?, JSONObject?) -> Unit>()

    /**
     * 二屏数据加载完成
     * @param productId 商品ID
     * @param secondData 二屏数据
     */
    fun onSecondDataLoaded(productId: String, secondData: JSONObject?) {
        // A null second-screen result is dropped without caching or notifying, so the receiver
        // keeps the second-screen value it had before.
        if (secondData == null) return
        secondDataCache.put(productId, secondData)

        // If the first screen is not cached yet, nothing is sent now; onFirstFloorDataFetched
        // reads this cached value later, when it invokes the callback.
        val firstFloorData = firstFloorCache.get(productId)
        if (firstFloorData != null) {
            // Uses the single callback stored for this id, if any; with none registered, the data
            // stays cached and is delivered by a later registerCallback.
            callbacks[productId]?.invoke(firstFloorData, secondData)
        }
    }

    /**
     * 保存商品第一屏数据到缓存并异步入库
     * @param productId 商品ID
     * @param dataObj 第一屏数据
     */
    fun saveProductData(productId: String, dataObj: JSONObject) {
        // 更新内存缓存
        firstFloorCache.put(productId, dataObj)

        // 异步入库
        TaskFactory.forJob<Unit> {
            // The memory cache is updated before this job is fired, so getFirstFloorData can
            // return the data before it has been written to the database.
            saveToDatabase(productId, dataObj)
        }.fire()
    }

    /**
     * 将数据保存到数据库
     */
    private fun saveToDatabase(productId: String, data: JSONObject) {
        ProductDetailDbManager.saveProductDetail(productId, data)
    }

    /**
     * 触发自动分发（如果是 Alibaba.com 数据源）
     */
    private fun triggerChatDistribute(
        requestId: String?,
        conversationId: String?,
        productId: String,
        dataObj: JSONObject,
        dataSource: String?
    ) {
        // Any exception while reading the JSON or triggering distribution is caught and only
        // logged, so onFirstFloorDataFetched still goes on to notify the callback.
        try {
            // 检查数据源是否是 Alibaba.com
            if (dataSource != "Alibaba.com") {
                DplLogger.logVerbose(LOG_TAG, "DataSource is not Alibaba.com ($dataSource), skipping chat distribute")
                return
            }

            // 从数据中提取 token 和 supplierInfo
            val token = dataObj.getString("chatToken") ?: ""

            // The elvis fallbacks turn a missing chatToken into an empty string and a missing
            // supplierInfo or supplierAliId into 0L, and the guard below treats both as absent.
            val supplierInfoObj = dataObj.getJSONObject("supplierInfo")
            val supplierId = supplierInfoObj?.getLong("supplierAliId") ?: 0L

            // 直接使用 supplierId:Long 调用
            if (token.isNotEmpty() && supplierId > 0) {
                // Distribution needs the hard-coded data source, a non-empty token and a positive
                // supplier id; for example, token "t1" with supplierAliId 0 is skipped without any
                // log line.
                DplLogger.logVerbose(LOG_TAG, "Triggering auto distribute for $dataSource dataSource")
                ChatNowService.triggerAutoDistribute(
                    requestId,
                    conversationId,
                    productId,
                    token,
                    supplierId
                )
            }
        } catch (e: Exception) {
            DplLogger.logDebug(LOG_TAG, "Error in triggerChatDistributeIfNeeded: ${e.message}")
        }
    }

    /**
     * 注销回调
     * @param productId 商品ID
     */
    fun removeCallback(productId: String) {
        // Removes only the registration; cached first-screen and second-screen data stay in their
        // LruCaches and are delivered again by the next registerCallback.
        callbacks.remove(productId)
    }

    /**
     * 更新首屏缓存中的收藏状态
     * @param productId 商品ID
     * @param inFavorite 是否收藏
     */
    fun updateFavoriteStatus(productId: String, inFavorite: Boolean) {
        // Edits the cached JSONObject in place, so later getFirstFloorData and registerCallback
        // callers see the new flag; this method makes no database call.
        val firstFloorData = firstFloorCache.get(productId)
        // Each missing level (cache entry, floorViews array, product entry, data object) ends the
        // update silently, with no error.
        if (firstFloorData == null) return

        val floorViews = firstFloorData.getJSONArray("floorViews")
        if (floorViews == null) return

        // 查找 key == "product" 的数据
        val productFloorView = floorViews.find { floorView ->
            if (floorView is JSONObject) {
                // Entries that are not JSON objects, or whose key differs, are skipped; find
                // returns the first match, so only the first product entry is changed.
                floorView.getString("key") == "product"
            } else {
                false
            }
        } as? JSONObject

        if (productFloorView == null) return

        // 更新收藏状态
        val dataJson = productFloorView.getJSONObject("data")
        if (dataJson == null) return

        dataJson.put("favoriteStatus", inFavorite)
    }

    /**
     * 从 PASS 数据构建首屏 FloorViews 结构
     * @param productId 商品ID
     * @return 构建好的 floorViews 数据，没有 PASS 数据时使用默认值构建
     */
    fun buildFloorViewsFromPassModel(productId: String): JSONObject {
        // remove rather than get: the preview model is consumed by the first build, so a second
        // call for the same id uses an empty DetailPassModel and yields only placeholder values.
        val passData = passModelCache.remove(productId) ?: DetailPassModel()

        // 构建 data 字段
        val data = JSONObject().apply {
            // 商品图片
            put("picUrl", JSONArray().apply {
                // The picture list always holds exactly one element, which is an empty string when
                // the preview has no image URL.
                add(passData.mainProductImageUrl ?: "")
            })

            // 商品标题
            put("productName", passData.productName ?: "-")

            val dataSource = passData.dataSource
            var dataSourceLogo = passData.dataSourceLogo
            // The built-in logo is used only when no logo was passed and the data source equals
            // the hard-coded value; any other source without a logo stores a null or empty logo.
            if (dataSourceLogo.isNullOrEmpty() && "Alibaba.com" == dataSource) {
                // Alibaba logo
                dataSourceLogo =
                    "https://img.alicdn.com/imgextra/i3/O1CN01f4OBJb1mQh9I5PQuY_!!6000000004949-2-tps-64-64.png"
            }
            put("dataSource", dataSource)
            put("dataSourceLogo", dataSourceLogo)

            // 价格信息（多级价格 or 单价）
            val priceInfoArray = if (!passData.quantityPrices.isNullOrEmpty()) {
                // Tiered prices pass through unchanged when present. Otherwise a single-entry
                // array wraps the plain price, so a preview with neither becomes [{"price":"-"}].
                passData.quantityPrices
            } else {
                // 单价 fallback
                val price = passData.price ?: "-"
                JSONArray().apply {
                    add(JSONObject().apply {
                        put("price", price)
                    })
                }
            }
            put("quantityPrices", priceInfoArray)

            // MOQ
            put("moq", passData.moq ?: "-")

            // 评分
            put("reviewScore", passData.reviewScore ?: "0")

            // 企业信息（来自PASS）
            put("year", passData.year ?: "")
            put("country", passData.country ?: "")
            // The verified flags are copied as they are, with no fallback, unlike the text fields
            // above, which default to "-", "0" or an empty string.
            put("verified", passData.verified)
            put("verifiedPro", passData.verifiedPro)

            // 收藏状态（来自PASS）
            put("favoriteStatus", passData.inFavorite)

            /// 变体信息（PASS阶段：只显示标题，内容为空）
            val variationsTitle =
                SourcingBase.getInstance().applicationContext.getString(R.string.detail_title_variations)
            // In this preview structure the variations block carries only the localized title, and
            // its content is an empty string.
            val variationsInfo = JSONObject().apply {
                put("title", variationsTitle)
                put("content", "") // PASS阶段内容为空
            }
            put("variationsInfo", variationsInfo)
        }

        // 构建 floorViews 结构
        return JSONObject().apply {
            // Produces {"floorViews":[{"key":"product","data":…}]}, the same shape that
            // updateFavoriteStatus searches; the result is returned but not put into
            // firstFloorCache.
            put("floorViews", JSONArray().apply {
                add(JSONObject().apply {
                    put("key", "product")
                    put("data", data)
                })
            })
        }
    }

    /**
     * 根据 productId 从内存缓存获取首屏数据
     * @param productId 商品ID
     * @return 首屏数据，不存在时返回 null
     */
    fun getFirstFloorData(productId: String): JSONObject? {
        return firstFloorCache.get(productId)
    }

    /**
     * 异步从数据库预加载首屏数据到内存缓存
     * @param productId 商品ID
     */
    fun prefetchFirstFloorData(productId: String) {
        // Skips the database read when the memory cache already holds this product.
        if (firstFloorCache.get(productId) != null) return

        // A null row is not cached (see cacheFirstFloorData) and errors are only logged, so the
        // caller gets no signal in either case.
        TaskFactory.forJob {
            loadFromDatabase(productId)
        }
            .onSuccess { data ->
                cacheFirstFloorData(productId, data)
            }
            .onError { exception ->
                logLoadFirstFloorError(exception)
            }
            .fire()
    }

    private fun loadFromDatabase(productId: String): JSONObject? =
        ProductDetailDbManager.queryProductDetail(productId)

    private fun cacheFirstFloorData(productId: String, data: JSONObject?) {
        data?.let { firstFloorCache.put(productId, it) }
    }

    private fun logLoadFirstFloorError(exception: Exception) {
        DplLogger.logDebug(LOG_TAG, "loadFirstFloorData error: ${exception.message}")
    }

    /**
     * 保存从 PASS 预览传递过来的数据
     * @param productId 商品ID
     * @param model PASS预览数据
     */
    fun putPassModel(productId: String, model: DetailPassModel) {
        // Kept until buildFloorViewsFromPassModel consumes it or the 50-entry cache evicts it; a
        // second put for the same id replaces the earlier model.
        passModelCache.put(productId, model)
    }

    /**
     * 注册回调
     * 立即以缓存的首屏数据（未命中时为 PASS 预览数据）和二屏缓存回调
     * @param productId 商品ID
     * @param callback 回调函数
     */
    fun registerCallback(productId: String, callback: (JSONObject?, JSONObject?) -> Unit) {
        // 1. 注册回调
        callbacks[productId] = callback

        // 2. 检查首屏缓存
        val firstFloorData = firstFloorCache.get(productId)

        // 3. 检查二屏缓存
        val secondData = secondDataCache.get(productId)

        // 4. 如果首屏缓存未命中，构建预览数据结构（基于PASS数据）
        val finalFirstFloorData =
            firstFloorData ?: buildFloorViewsFromPassModel(productId)

        // 5. 立即调用回调
        callback.invoke(finalFirstFloorData, secondData)
    }

    /**
     * 加载商品详情
     * @param productId 商品ID
     * @param encodeProductCode 编码后的商品ID
     * @param dataSource 来源平台标识
     * @param conversationId 会话ID
     * @param requestId 请求ID
     */
    fun loadProductDetail(
        productId: String?,
        encodeProductCode: String?,
        dataSource: String?,
        conversationId: String?,
        requestId: String?
    ) {
        // Both requests need a product id and a data source; if either is null or empty, nothing
        // is fetched and no callback fires.
        if (productId.isNullOrEmpty() || dataSource.isNullOrEmpty()) return

        // 首屏
        requestFirstFloorData(productId, encodeProductCode, dataSource, conversationId, requestId)

        // 二屏：独立请求，失败不影响首屏
        requestSecondData(conversationId, productId, encodeProductCode, dataSource)
    }

    /**
     * 请求首屏数据
     * 请求结果通过 onFirstFloorDataFetched 统一处理
     */
    private fun requestFirstFloorData(
        productId: String,
        encodeProductCode: String?,
        dataSource: String,
        conversationId: String?,
        requestId: String?
    ) {
        val conversationIdParam = conversationId
        val requestIdParam = requestId

        // The fetched object, possibly null, goes to onFirstFloorDataFetched; a thrown error only
        // reaches the log, so in that case the registered callback is not invoked.
        TaskFactory.forJob<JSONObject> {
            fetchFirstFloorData(conversationIdParam, productId, encodeProductCode, dataSource)
        }
            .onSuccess { data ->
                onFirstFloorDataFetched(productId, requestIdParam, conversationIdParam, dataSource, data)
            }
            .onError { exception ->
                logRequestFirstFloorError(exception)
            }
            .fireNetwork()
    }

    /**
     * 获取首屏数据
     */
    fun fetchFirstFloorData(
        conversationId: String?,
        productId: String,
        encodeProductCode: String?,
        dataSource: String
    ): JSONObject? {
        // Returns the gateway result unchanged; requestFirstFloorData calls it inside a
        // TaskFactory job.
        return ProductDetailGateway.getInstance().fetchFirstScreen(
            conversationId, productId, encodeProductCode, dataSource
        )
    }

    /**
     * 首屏数据获取完成后统一处理
     *
     * 职责：
     * 1. 数据不为 null 时：保存到缓存、触发自动分发
     * 2. 无论 data 是否为 null：通知 UI 回调
     */
    private fun onFirstFloorDataFetched(
        productId: String,
        requestId: String?,
        conversationId: String?,
        dataSource: String,
        data: JSONObject?
    ) {
        // 仅在数据获取成功时执行副作用操作
        if (data != null) {
            // Caching comes first so that a second-screen result arriving later can notify the
            // callback through onSecondDataLoaded.
            saveProductData(productId, data)
            // Failures inside are caught there, so they cannot stop the callback below.
            triggerChatDistribute(requestId, conversationId, productId, data, dataSource)
        }

        val secondData = secondDataCache.get(productId)
        // Invoked even when data is null, so the receiver must handle a null first screen. The
        // second screen is whatever is cached at this moment, which is null if that request has
        // not finished.
        callbacks[productId]?.invoke(data, secondData)
    }

    /**
     * 记录首屏数据请求异常日志
     */
    private fun logRequestFirstFloorError(exception: Exception) {
        DplLogger.logDebug(LOG_TAG, "requestFirstFloorData error: ${exception.message}")
    }

    /**
     * 请求二屏数据
     */
    private fun requestSecondData(
        conversationId: String?,
        productId: String,
        encodeProductCode: String?,
        dataSource: String
    ) {
        val conversationIdParam = conversationId
        // Runs independently of the first-screen job, so its failure only logs; a success goes
        // through onSecondDataLoaded, which drops null results.
        TaskFactory.forJob<JSONObject> {
            fetchSecondData(conversationIdParam, productId, encodeProductCode, dataSource)
        }
            .onSuccess { data ->
                onSecondDataLoaded(productId, data)
            }
            .onError { exception ->
                logRequestSecondDataError(exception)
            }
            .fireNetwork()
    }

    /**
     * 记录二屏数据请求异常日志
     */
    private fun logRequestSecondDataError(exception: Exception) {
        DplLogger.logDebug(LOG_TAG, "requestSecondData error: ${exception.message}")
    }

    /**
     * 获取二屏数据
     */
    fun fetchSecondData(
        conversationId: String?,
        productId: String,
        encodeProductCode: String?,
        dataSource: String
    ): JSONObject? {
        // Returns the gateway result unchanged; requestSecondData calls it inside a TaskFactory
        // job.
        return ProductDetailGateway.getInstance().fetchSecondScreen(
            conversationId, productId, encodeProductCode, dataSource
        )
    }
}
