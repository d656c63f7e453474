/*
 * Sends product-detail network requests and turns their responses into booleans, JSON objects or a
 * parsed chat-distribution result. A single shared instance from getInstance delegates list, chat
 * and review calls to a ProductBizApi worker. The two screen fetches instead build requests
 * directly, using the country and device ID read from the runtime context. Chat and screen calls
 * time the request and report success or failure to ProductDetailTracker before returning or
 * throwing a RuntimeException; list and review calls instead return false or null when the
 * response is missing or unsuccessful.
 */
package unnamed;

import androidx.annotation.Nullable;

import com.galnetra.android.product.api.ProductBizApi;
import com.galnetra.android.product.detail.chat.ChatDistributeResponse;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

/**
 * 商品详情服务
 *
 */
public class ProductDetailGateway {
    /**
     * Request API names for first-screen and second-screen data; both are built with version "2.0"
     * and method POST.
     */
    public static final String FIRST_SCREEN_API = "mtop.alibaba.intl.buyeragent.product.detail.firstscreen";
    public static final String SECOND_API = "mtop.alibaba.intl.buyeragent.product.detail.second";

    /**
     * Returns the lazily initialized singleton instance.
     * 获取单例实例，使用静态内部类实现延迟加载
     * 
     * @return 单例实例
     */
    public static ProductDetailGateway getInstance() {
        // Delegates to the holder class, so the shared instance is created only when
        // InstanceHolder is first initialized, which the JVM performs once.
        return ProductDetailGateway.InstanceHolder.getInstance();
    }

    /**
     * Worker that executes the list, chat and review calls; it is fixed at construction, so every
     * call through one instance shares it.
     */
    public final ProductBizApi api;

    /**
     * Public, so callers can still create instances besides the shared one, and each gets its own
     * worker.
     */
    public ProductDetailGateway() {
        api = new ProductBizApiWorker();
    }

    /**
     * 静态内部类实现延迟加载，保证线程安全
     */
    public static final class InstanceHolder {
        public static final ProductDetailGateway INSTANCE = new ProductDetailGateway();

        public static ProductDetailGateway getInstance() {
            return INSTANCE;
        }
    }
    
    /**
     * 添加商品到列表
     *
     * @param listName 列表名称
     * @param conversationId 会话 ID
     * @param productId 商品ID
     * @param dataSource 数据源
     * @param roundId 轮次 ID
     * @param requestId 请求 ID
     * @return 是否添加成功
     */
    public boolean addProductToList(final String listName, final String conversationId, final String productId, final String dataSource, final String roundId, final String requestId) throws Exception {
        // Builds a one-element JSON array describing the product, with entityType fixed at 0; null
        // optional fields become empty strings, so every key is present in the payload.
        JSONArray productList = new JSONArray();
        JSONObject product = new JSONObject();
        product.put("entityType", 0);
        product.put("entityId", productId);
        product.put("dataSource", dataSource == null ? "" : dataSource);
        product.put("conversationId", conversationId == null ? "" : conversationId);
        product.put("roundId", roundId == null ? "" : roundId);
        product.put("requestId", requestId == null ? "" : requestId);
        // extend is the string "{}", not a nested object, so it is serialized as a quoted string.
        product.put("extend", "{}");
        productList.add(product);
        // 处理商品存储
        MtopResponseWrapper response = api.addProductToList(listName, "", productList.toJSONString());
        // 检查API响应
        if (response != null && response.isApiSuccess()) {
            // 获取数据部分
            org.json.JSONObject data = response.getDataJsonObject();
            // 检查data字段是否为true
            return data.getBoolean("data");
        }
        // Reached when the response is null or reports failure. An exception thrown by the worker
        // still propagates, as does one from getBoolean when "data" is absent or not a boolean.
        return false;
    }

    /**
     * 聊天分发请求
     *
     * @param conversationId 会话 ID
     * @param requestId      请求 ID
     * @param country        国家
     * @param productId      商品 ID
     * @param userId         用户 ID
     * @return 聊天分发响应数据
     * @throws Exception 如果API调用或解析失败
     */
    public ChatDistributeResponse distributeChat(String conversationId, String requestId, String country, String productId, Long userId) throws Exception {
        // 记录开始时间
        long startTime = System.currentTimeMillis();
        
        // 调用API
        MtopResponseWrapper response = api.chatDistribute(country, "1", productId, "" + userId);
        
        // 计算执行时间
        long endTime = System.currentTimeMillis();
        // Elapsed wall-clock milliseconds of the chat call alone, passed to the tracker for both
        // outcomes.
        long executionTime = endTime - startTime;
        
        // 检查响应并记录结果
        if (response == null || !response.isApiSuccess()) {
            // 记录失败埋点
            ProductDetailTracker.trackChatDistributeFailed(conversationId, requestId, productId, executionTime, 
                    response != null ? response.getRetMsg() : "");
            
            // Failure is tracked before the exception is thrown, so the tracker records it even
            // though the caller only sees the exception; with a null response the tracker gets an
            // empty message while the exception text says "null response".
            throw new RuntimeException("Chat distribute API call failed: " + 
                    (response != null ? response.getRetMsg() : "null response"));
        }
        
        // 记录成功埋点
        ProductDetailTracker.trackChatTokenDistributeSucceed(conversationId, requestId, productId, executionTime);

        // Success was already tracked above, so a parse failure below still counts as a successful
        // distribute in tracking.
        try {
            // 提取data字段的JSON字符串
            String dataJson = response.getDataAsJsonStringByDataKey("data");
            
            if (dataJson == null || dataJson.isEmpty()) {
                // Rejects a missing or empty data string; the catch below wraps this exception
                // too, so its message gains the parse-failure prefix.
                throw new RuntimeException("Chat distribute response data is empty");
            }

            // 转换为ChatDistributeResponse对象
            return JSON.parseObject(dataJson, ChatDistributeResponse.class);
        } catch (Exception e) {
            // Every exception inside the try, including parse errors, reaches the caller as a
            // RuntimeException with the original as its cause.
            throw new RuntimeException("Failed to parse chat distribute response: " + e.getMessage(), e);
        }
    }

    /**
     * 获取应用版本信息
     *
     * @return 应用版本
     */
    public final String getAppVersion() {
        // Read from the runtime context on each call rather than cached.
        return SourcingBase.getInstance().getRuntimeContext().getVersionName();
    }

    /**
     * 获取国家代码
     *
     * @return 国家代码
     */
    public final String getCountry() {
        // Looked up on each call, so each request sends whatever country is current at that
        // moment.
        return SourcingBase.getInstance().getRuntimeContext().getCurrentCountry();
    }

    /**
     * 获取设备ID
     *
     * @return 设备ID
     */
    public final String getDeviceId() {
        // Device ID is the utdid from AppInfoUtils, computed from the application context on each
        // call.
        return AppInfoUtils.getUtdid(SourcingBase.getInstance().getApplicationContext());
    }

    /**
     * 请求第一屏楼层
     *
     * @param appEntrance    应用入口
     * @param productId      产品ID
     * @param encodeId       编码ID
     * @param dataSource     数据源
     * @return 响应数据
     * @throws Exception 如果API调用失败
     */
    public JSONObject fetchFirstScreen(
            String appEntrance,
            String productId,
            String encodeId,
            String dataSource
    ) throws Exception {
        // Timing starts before the request is built, so executionTime covers building it plus the
        // synchronous request.
        long startTime = System.currentTimeMillis();
        
        // 构建并执行API请求
        MtopRequestWrapper request = MtopRequestWrapper.build(FIRST_SCREEN_API, "2.0", "POST");
        // Sent without requiring login; country and deviceId come from the getters at request
        // time.
        request.setNeedLogin(false);
        request.addRequestParameters("country", getCountry());
        request.addRequestParameters("deviceId", getDeviceId());
        request.addRequestParameters("productId", productId);
        request.addRequestParameters("encodeProductCode", encodeId);
        request.addRequestParameters("dataSource", dataSource);
        // The call is synchronous, so the response is in hand when the elapsed time is taken on
        // the next step.
        MtopResponseWrapper response = MtopClient.syncRequest(request, MtopResponseWrapper.class);
        
        // 计算执行时间
        long executionTime = System.currentTimeMillis() - startTime;
        
        // 检查响应并处理埋点
        if (response == null || !response.isApiSuccess()) {
            // 记录API失败埋点
            ProductDetailTracker.trackFirstScreenApi(
                    appEntrance,
                    productId,
                    dataSource,
                    executionTime,
                    false,
                    response != null ? response.getRetMsg() : "",
                    0
            );
            
            // The tracker has already received success=false and a floor count of 0 when this
            // exception is thrown.
            throw new RuntimeException("API call failed: " + (response != null ? response.getRetMsg() : "null response"));
        }
        
        // 获取数据
        JSONObject data = JSON.parseObject(response.getDataAsJsonStringByDataKey("data"));
        
        // 获取楼层数量
        int floorCount = 0;
        // floorViews is optional: when it is absent the tracked count stays 0, and a data object
        // with three floorViews entries is tracked with 3.
        JSONArray floorViews = data.getJSONArray("floorViews");
        if (floorViews != null) {
            floorCount = floorViews.size();
        }
        
        // 记录API完成埋点
        ProductDetailTracker.trackFirstScreenApi(
                appEntrance,
                productId,
                dataSource,
                executionTime,
                true,
                "",
                floorCount
        );
        
        // The whole parsed data object is returned, not just floorViews.
        return data;
    }

    /**
     * Same flow as fetchFirstScreen, but against SECOND_API and reporting through
     * trackSecondScreenApi; keeping the two parallel keeps their request parameters and tracking
     * consistent.
     */
    public JSONObject fetchSecondScreen(
            String appEntrance,
            String productId,
            String encodeId,
            String dataSource
    ) throws Exception {
        // As in the first-screen fetch, the time includes request building.
        long startTime = System.currentTimeMillis();
        
        // 构建并执行API请求
        MtopRequestWrapper request = MtopRequestWrapper.build(SECOND_API, "2.0", "POST");
        request.setNeedLogin(false);
        request.addRequestParameters("country", getCountry());
        request.addRequestParameters("deviceId", getDeviceId());
        request.addRequestParameters("productId", productId);
        request.addRequestParameters("encodeProductCode", encodeId);
        request.addRequestParameters("dataSource", dataSource);
        // Parameters match the first-screen request exactly; only the API name differs.
        MtopResponseWrapper response = MtopClient.syncRequest(request, MtopResponseWrapper.class);

        // 计算执行时间
        long executionTime = System.currentTimeMillis() - startTime;

        // 检查响应并处理埋点
        if (response == null || !response.isApiSuccess()) {
            // 记录API失败埋点
            ProductDetailTracker.trackSecondScreenApi(
                    appEntrance,
                    productId,
                    dataSource,
                    executionTime,
                    false,
                    response != null ? response.getRetMsg() : "",
                    0
            );

            // Thrown after failure tracking, with the same message format as the first-screen
            // fetch.
            throw new RuntimeException("API call failed: " + (response != null ? response.getRetMsg() : "null response"));
        }

        // 获取数据
        JSONObject data = JSON.parseObject(response.getDataAsJsonStringByDataKey("data"));

        // 获取楼层数量
        int floorCount = 0;
        // An absent floorViews array leaves the tracked floor count at 0.
        JSONArray floorViews = data.getJSONArray("floorViews");
        if (floorViews != null) {
            floorCount = floorViews.size();
        }

        // 记录API完成埋点
        ProductDetailTracker.trackSecondScreenApi(
                appEntrance,
                productId,
                dataSource,
                executionTime,
                true,
                "",
                floorCount
        );

        // Returns the full parsed data object for the caller to render.
        return data;
    }

    /**
     * 拉取商品评价数据，原生实现（eg：加载更多评价卡片）
     * </p>
     *
     * @param productId 商品ID
     * @param pageIndex 分页索引
     * @param pageSize 分页大小
     * @param appEntrance 应用入口
     * @param cellId cell ID
     * @return 商品评价数据
     * @throws Exception 如果API调用失败
     */
    @Nullable
    public JSONArray fetchMoreProductReviews(String productId, int pageIndex, int pageSize, String appEntrance, String cellId) throws Exception {
        // Page index and size are sent as decimal strings, so 2 and 10 become "2" and "10"; the
        // country comes from getCountry at call time.
        MtopResponseWrapper response = api.queryMoreProductReviewCard(
                getCountry(),
                productId,
                String.valueOf(pageIndex),
                appEntrance,
                cellId,
                String.valueOf(pageSize)
        );

        // Unlike the screen fetches, failure yields null without any tracking. The array is read
        // from data.reviewData of the full response JSON, so it is also null when that key is
        // absent.
        if (response != null && response.isApiSuccess()) {
            String jsonString = response.getDataAsJsonString();
            JSONObject jsonObject = JSON.parseObject(jsonString);
            JSONObject dataObject = jsonObject.getJSONObject("data");
            return dataObject.getJSONArray("reviewData");
        } else {
            return null;
        }
    }

    /**
     * 拉取店铺评价数据，原生实现（eg：加载更多店铺评价卡片）
     * </p>
     *
     * @param storeId store ID
     * @param pageIndex 分页索引
     * @param pageSize 分页大小
     * @param appEntrance 应用入口
     * @param cellId cell ID
     * @return 店铺评价数据
     * @throws Exception 如果API调用失败
     */
    @Nullable
    public JSONArray fetchMoreStoreReviews(String storeId, int pageIndex, int pageSize, String appEntrance, String cellId) throws Exception {
        // Mirrors fetchMoreProductReviews, with the store ID in place of the product ID and its
        // own worker call.
        MtopResponseWrapper response = api.queryMoreStoreReviewCard(
                getCountry(),
                storeId,
                String.valueOf(pageIndex),
                appEntrance,
                cellId,
                String.valueOf(pageSize)
        );

        // Same success check and data.reviewData extraction as the product-review fetch.
        if (response != null && response.isApiSuccess()) {
            String jsonString = response.getDataAsJsonString();
            JSONObject jsonObject = JSON.parseObject(jsonString);
            JSONObject dataObject = jsonObject.getJSONObject("data");
            return dataObject.getJSONArray("reviewData");
        } else {
            return null;
        }
    }

    /**
     * 从收藏列表移除商品
     *
     * @param listName  列表名称
     * @param productId 商品ID
     * @return 是否成功移除
     */
    public boolean removeProductFromList(final String listName, final String productId) throws Exception {
        // Removal entries carry entityType 0, the product ID and an empty groupId, without the
        // tracking fields the add payload has.
        JSONArray productList = new JSONArray();
        JSONObject product = new JSONObject();
        product.put("entityType", 0);
        product.put("entityId", productId);
        product.put("groupId", "");
        productList.add(product);
        // 处理商品存储
        MtopResponseWrapper response = api.removeProductFromList(listName, productList.toJSONString());
        // 检查API响应
        if (response != null && response.isApiSuccess()) {
            // 获取数据部分
            org.json.JSONObject data = response.getDataJsonObject();
            // 检查data字段是否为true
            return data.getBoolean("data");
        }
        // Null or failed responses give false; a successful response whose data lacks a boolean
        // "data" still throws from getBoolean.
        return false;
    }
}
