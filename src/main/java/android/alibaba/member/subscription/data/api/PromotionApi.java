/*
 * Callback contract for checking a coupon code against a platform.
 */
package android.alibaba.member.subscription.data.api;

import android.alibaba.member.subscription.data.model.PromotionInfo;

/**
 * Looks up a subscription coupon code.
 */
public interface PromotionApi {

    interface Callback<T> {
        void onSuccess(T result);

        /**
         * Receives a numeric code and a message; the implementation uses -1 for failures it does
         * not recognise.
         */
        void onError(int errorCode, String errorMessage);
    }

    void queryPromotionInfo(String couponCode, String platform, Callback<PromotionInfo> callback);
}
