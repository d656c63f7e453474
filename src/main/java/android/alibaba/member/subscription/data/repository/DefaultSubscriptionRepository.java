/*
 * Serves membership status and subscription plans to SubscriptionRepository callbacks, using
 * SubscriptionCache and SubscriptionApiImpl. A status read returns the cached entry for the
 * current member and team when it is under a day old. Otherwise it joins the shared statusRequests
 * coalescer, whose single network call is wrapped by CacheStatusCallback to check, cache and
 * deliver the result. Plan fetches pass server data through calculateAndSave, which may replace
 * prices through the optional priceHelper and caches whatever it delivers. The CN payment and
 * subscribe calls forward API results without caching.
 */
package android.alibaba.member.subscription.data.repository;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.subscription.data.api.SubscriptionApi;
import android.alibaba.member.subscription.data.api.SubscriptionApiImpl;
import android.alibaba.member.subscription.data.model.Plan;
import android.alibaba.member.subscription.data.model.PlansPayload;
import android.alibaba.member.subscription.data.model.SubscriptionCNResult;
import android.alibaba.member.subscription.price.IPlanPricePlaceHelper;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.android.sourcingbase.SourcingBase;

import unnamed.DplLogger;
import unnamed.MembershipInfo;
import unnamed.SubscriptionCache;

/**
 * Subscription data repository.
 */
public class DefaultSubscriptionRepository implements SubscriptionRepository {

    /**
     * 24 hours in milliseconds, the freshness limit for both the status cache and the plan cache.
     */
    public static final long CACHE_TTL_MILLIS = 86400000L; // 正常缓存时间为1天
    public static final String TAG = "DefaultSubscriptionRepository";

    /**
     * Also read by CacheStatusCallback through getCache to store a fetched status.
     */
    public final SubscriptionCache cache;

    public final SubscriptionApi api;

    /** 合流去重, 同一 (memberId, language, teamId) 同时只发一次网络请求. */
    public static final InFlightRequests<MembershipInfo> statusRequests =
            new InFlightRequests<>(e -> DplLogger.logDebug(TAG, "Subscription callback failed: " + e));

    /**
     * CacheStatusCallback compares this against the language captured at request time; it returns
     * the same value as readRuntimeLanguage.
     */
    public static String getLanguage() {
        return readRuntimeLanguage();
    }

    /**
     * 读取当前 runtime 语言, 为空时返回 "en".
     */
    public static String readRuntimeLanguage() {
        String language = SourcingBase.getInstance().getRuntimeContext().getCurrentLanguage();
        // A null or empty runtime language becomes "en", so the coalescing key and the response
        // check always get a non-empty language.
        return language == null || language.isEmpty() ? "en" : language;
    }

    public static SubscriptionCache getCache(DefaultSubscriptionRepository repository) {
        return repository.cache;
    }

    // === 获取缓存的会员套餐列表 ===
    @Override
    public void getPlansFromCache(Callback<PlansPayload> callback) {
        if (callback == null) {
            return;
        }
        long systemTime = System.currentTimeMillis();
        PlansPayload plansPayload = this.cache.getCachedPlans();
        // A plan entry is usable only while its age is under the TTL; for example, plans saved
        // exactly 86400000 ms ago are already reported as missing.
        if (plansPayload == null || systemTime - cache.getPlansTime() >= CACHE_TTL_MILLIS) {
            callback.onError("no cache found!");
            return;
        }

        callback.onSuccess(plansPayload);
    }

    @Override
    public void clear() {
        cache.clear2();
    }

    /**
     * Null when built with the one-argument constructor, in which case calculateAndSave keeps
     * server prices.
     */
    public final IPlanPricePlaceHelper priceHelper;

    /**
     * 构建
     */
    public DefaultSubscriptionRepository(Context context) {
        this.cache = new SubscriptionCache(context);
        this.api = new SubscriptionApiImpl();
        this.priceHelper = null;
    }

    /**
     * 构建
     */
    public DefaultSubscriptionRepository(Context context, IPlanPricePlaceHelper priceHelper) {
        this.cache = new SubscriptionCache(context);
        this.api = new SubscriptionApiImpl();
        this.priceHelper = priceHelper;
    }

    @Override
    public void getCurrentStatus(boolean forceRefresh, @Nullable Callback<MembershipInfo> callback) {
        // Passes a null team, which InFlightRequests treats the same as an empty team id.
        getCurrentStatus(null, forceRefresh, callback);
    }

    /**
     * 带 team 的 status 查询. teamId 同时参与缓存 key 与合流 key.
     */
    @Override
    public void getCurrentStatus(@Nullable String teamId, boolean forceRefresh,
                                 @Nullable Callback<MembershipInfo> callback) {
        if (callback == null) {
            return;
        }
        final String expectMemberId = MemberInterface.getInstance().getMemberId();
        long now = System.currentTimeMillis();

        MembershipInfo shortCache = cache.getStatusFor(expectMemberId, teamId);
        // forceRefresh only stops the cached entry from being served; the network path below still
        // runs.
        final boolean needServeCache = !forceRefresh && shortCache != null;

        // The cache is served only while it is under the TTL: an entry saved 23 hours ago returns
        // at once, while one saved 25 hours ago falls through to the network and is never
        // delivered.
        if (needServeCache && now - cache.getStatusTimeFor(expectMemberId, teamId) < CACHE_TTL_MILLIS) {
            callback.onSuccess(shortCache);
            return;
        }

        // The language is captured before the request so that CacheStatusCallback can reject a
        // response that arrives after a language switch.
        final String expectLanguage = readRuntimeLanguage();
        final String finalTeamId = teamId;
        // Concurrent calls with the same member, language and team share one api.getCurrent. Only
        // the first caller's closure runs, and its CacheStatusCallback wraps the fan-out callback
        // cb, so an accepted or rejected result reaches every waiter.
        statusRequests.startOrJoin(expectMemberId, expectLanguage, teamId, callback, cb ->
                api.getCurrent(finalTeamId, new CacheStatusCallback(this, expectMemberId, expectLanguage, cb, finalTeamId)));
    }

    @Override
    public void getPlans(String countryCode, Callback<PlansPayload> callback) {
        if (callback == null) {
            return;
        }
        api.getPlans(countryCode, new SubscriptionApi.Callback<PlansPayload>() {
            @Override
            public void onSuccess(PlansPayload plansPayload) {
                // A successful response goes through price calculation and caching before the
                // caller sees it; a failure skips the cache.
                deliverPlans(DefaultSubscriptionRepository.this, plansPayload, callback);
            }

            @Override
            public void onFailure(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * Static hop into calculateAndSave on the given repository.
     */
    public static void deliverPlans(DefaultSubscriptionRepository repository, PlansPayload serverData,
                                    @NonNull Callback<PlansPayload> callback) {
        repository.calculateAndSave(serverData, callback);
    }

    /**
     * 价格运算可能异步完成, 结果通过 callback 回调
     */
    public final void calculateAndSave(PlansPayload serverData, @NonNull Callback<PlansPayload> callback) {
        // 检查服务端返回的数据, 是否有折扣产品
        // 如果有折扣产品, 则直接使用服务端价格, 不触发本地运算
        if (hasDiscount(serverData)) {
            // A server-side discount takes priority: plans are cached and delivered unchanged even
            // when a price helper exists.
            DplLogger.logVerbose(TAG, "calculateAndSave: plans have discount, skip price calculation, using server data directly");
            cache.savePlans(serverData, System.currentTimeMillis());
            callback.onSuccess(serverData);
            return;
        }

        // 检查本地价格计算器是否存在
        if (priceHelper == null) {
            DplLogger.logVerbose(TAG, "calculateAndSave: no priceCalculator, using server data directly");
            cache.savePlans(serverData, System.currentTimeMillis());
            callback.onSuccess(serverData);
            return;
        }

        DplLogger.logVerbose(TAG, "calculateAndSave: starting price calculation");
        // Both helper outcomes save and deliver; on failure, the payload the helper passes back is
        // used.
        priceHelper.replacePrice(serverData, new IPlanPricePlaceHelper.PriceReplaceCallback() {

            @Override
            public void onFailure(PlansPayload plans, String message) {
                DplLogger.logError(TAG, "calculateAndSave: price calculation failed (" + message + ")"
                        + ", using original data");
                cache.savePlans(plans, System.currentTimeMillis());
                callback.onSuccess(plans);
            }

            @Override
            public void onSuccess(PlansPayload data) {
                DplLogger.logVerbose(TAG, "calculateAndSave: price calculation successful, saving calculated data");
                cache.savePlans(data, System.currentTimeMillis());
                callback.onSuccess(data);
            }
        });
    }

    public final boolean hasDiscount(PlansPayload planResponse) {
        // Returns true as soon as any plan has a non-null discount; a null payload or a null or
        // empty plan list gives false.
        if (planResponse == null || planResponse.plans == null || planResponse.plans.isEmpty()) {
            return false;
        }
        for (Plan product : planResponse.plans) {
            if (product.discount != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void queryPaymentCN(String paymentServiceName, Callback<Boolean> callback) {
        // Forwards the result unchanged, with no caching; the API's onFailure maps to onError.
        api.queryPaymentCN(paymentServiceName, new SubscriptionApi.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(String message) {
                callback.onError(message);
            }
        });
    }

    @Override
    public void subscribeCN(String subscriptionPlanId, String languageCode, String paymentChannel, Callback<SubscriptionCNResult> callback) {
        api.subscribeCN(subscriptionPlanId, languageCode, paymentChannel, new SubscriptionApi.Callback<SubscriptionCNResult>() {
            @Override
            public void onSuccess(SubscriptionCNResult result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(String message) {
                callback.onError(message);
            }
        });
    }
}
