/*
 * Callback contract for the membership, plan and CN payment calls; results come back through
 * Callback rather than as return values.
 */
package android.alibaba.member.subscription.data.api;

import android.alibaba.member.subscription.data.model.PlansPayload;
import android.alibaba.member.subscription.data.model.SubscriptionCNResult;

import unnamed.MembershipInfo;

/**
 * The subscription service: the member's membership, the plans, and the CN payment calls.
 */
public interface SubscriptionApi {

    interface Callback<T> {
        void onSuccess(T result);

        void onFailure(String message);
    }

    void getCurrent(String teamId, Callback<MembershipInfo> callback);

    void getPlans(String countryCode, Callback<PlansPayload> callback);

    /**
     * In the implementation, true means the service confirmed payment for the named payment
     * service.
     */
    void queryPaymentCN(String paymentServiceName, Callback<Boolean> callback);

    void subscribeCN(String subscriptionPlanId, String languageCode, String paymentChannel,
                     Callback<SubscriptionCNResult> callback);
}
