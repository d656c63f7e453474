package android.alibaba.member.subscription.price;

import android.alibaba.member.subscription.data.model.PlansPayload;

/**
 * Replaces the plans' prices with the store's own prices.
 */
public interface IPlanPricePlaceHelper {

    interface PriceReplaceCallback {
        void onSuccess(PlansPayload data);

        void onFailure(PlansPayload plans, String message);
    }

    void replacePrice(PlansPayload plans, PriceReplaceCallback callback);
}
