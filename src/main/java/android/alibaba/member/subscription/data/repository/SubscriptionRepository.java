/*
 * Contract for the subscription data layer: callers get membership status, plan lists and CN
 * payment results through the nested Callback, and can clear the local cache.
 */
package android.alibaba.member.subscription.data.repository;

import android.alibaba.member.subscription.data.model.PlansPayload;
import android.alibaba.member.subscription.data.model.SubscriptionCNResult;

import androidx.annotation.Nullable;

import unnamed.MembershipInfo;

/**
 * 订阅(Member Subscription)数据仓库接口
 */
public interface SubscriptionRepository {

    /**
     * 清除本地缓存
     */
    void clear();

    /**
     * 获取当前会员订阅信息
     *
     * @param forceRefresh 是否强制刷新
     * @param callback     结果回调
     */
    void getCurrentStatus(boolean forceRefresh, @Nullable Callback<MembershipInfo> callback);

    /**
     * 获取指定空间的订阅信息. 默认实现不支持 team 订阅, 直接回调错误.
     *
     * @param teamId 空间 ID
     */
    default void getCurrentStatus(String teamId, boolean forceRefresh,
                                  @Nullable Callback<MembershipInfo> callback) {
        // Implementations without team support inherit this: it reports an error instead of
        // fetching, and does nothing when the callback is null.
        if (callback != null) {
            callback.onError("Team subscription is not supported");
        }
    }

    /**
     * 从本地获取缓存的会员套餐信息
     */
    void getPlansFromCache(Callback<PlansPayload> callback);

    /**
     * 获取订阅套餐列表
     */
    void getPlans(String countryCode, Callback<PlansPayload> callback);

    /**
     * 订阅(CN)
     */
    void subscribeCN(String subscriptionPlanId, String languageCode, String paymentChannel, Callback<SubscriptionCNResult> callback);

    /**
     * 查询支付(CN).
     */
    void queryPaymentCN(String languageCode, Callback<Boolean> callback);

    /**
     * Result channel shared by every repository operation: onSuccess carries the value and onError
     * a plain text message.
     */
    interface Callback<T> {
        void onSuccess(T result);

        void onError(String message);
    }
}
