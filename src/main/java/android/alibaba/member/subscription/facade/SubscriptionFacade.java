package android.alibaba.member.subscription.facade;

import android.app.Activity;

import unnamed.SubscriptionTracker;

/**
 * Where the paywall sends a member whose country can't buy in the app: the plan is bought on the
 * PC, so the PC guidance sheet opens instead of the store's purchase flow.
 */
public final class SubscriptionFacade {

    private SubscriptionFacade() {
    }

    public static void showSubscription(Activity activity, String source, String traceId) {
        WorkEnvironmentSheet.openPcSubscription(activity);
        SubscriptionTracker.trackGuidanceShow("forbidden_country", source, traceId);
    }
}
