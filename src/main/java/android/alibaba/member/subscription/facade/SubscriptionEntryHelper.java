/*
 * Coordinates the purchase flow and the entry into the subscription page. launchBilling guards
 * billing with the shared inProgress flag and starts it through the replaceable
 * sessionBillingLauncher. It wraps the caller's callback so that only the first outcome is
 * forwarded, callback exceptions are logged, failures are tracked and the flag is cleared.
 * showSubscriptionPage refuses to open while that flag is set, then builds a router deep link for
 * the CN or overseas build. The remaining methods delegate listener registration to
 * MemberRefresher and restoration to BackgroundPurchaseRestorer.
 */
package android.alibaba.member.subscription.facade;

import android.alibaba.member.base.MemberInterface;
import android.app.Activity;
import android.net.Uri;
import android.nirvana.core.bus.route.RouteConfig;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.alibaba.android.sourcingbase.SourcingBase;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.BackgroundPurchaseRestorer;
import unnamed.DplLogger;
import unnamed.MemberRefresher;
import unnamed.SubscriptionSession;
import unnamed.SubscriptionTracker;

/**
 * Static helper for the subscription entry and billing flow.
 */
public final class SubscriptionEntryHelper {

    public static final String TAG = "SubscriptionEntryHelper";

    /**
     * Shared purchase lock, set before billing launches. It is cleared through releaseLock once an
     * outcome arrives, or directly when the launch throws synchronously. While it is true, new
     * launches fail fast and the subscription page does not open.
     */
    public static volatile boolean inProgress = false;

    /**
     * Billing entry point, replaceable in tests.
     */
    @VisibleForTesting
    public static SessionBillingLauncher sessionBillingLauncher = (activity, payClientId, subscriptionSecret, productId, offerId, isYearly, callback) ->
            SubscriptionSession.create(activity, payClientId, subscriptionSecret)
                    .launchBilling(productId, offerId, isYearly, callback);

    /**
     * Subscription failure tracking, replaceable in tests.
     */
    @VisibleForTesting
    public static SubscriptionFailureTracker failureTracker = (failureMessage, product, subscriptionSecret, payClientId) ->
            SubscriptionTracker.trackSubscriptionFailed(failureMessage, product, subscriptionSecret, payClientId);

    /**
     * Launches the billing flow through a synchronous exception boundary.
     */
    public static void launchBilling(@NonNull Activity activity,
                               @NonNull String product,
                               @Nullable String offerId,
                               String payClientId,
                               boolean isYearly,
                               String subscriptionSecret,
                               @Nullable final MemberInterface.SubscriptionResultCallback callback) {
        // A second launch while one is active is reported as a failure to its own callback and
        // leaves the running flow and the flag untouched.
        if (inProgress) {
            if (callback != null) {
                runSafely(() -> callback.onSubscriptionFailed("Purchase flow already in progress"));
            }
            return;
        }

        // Set before the launcher runs, so a launch started synchronously from inside the launcher
        // already sees the lock.
        inProgress = true;

        // Latches the first terminal outcome. Later success, failure or cancel calls, and the
        // synchronous catch below, do nothing once it is set, so the caller is notified at most
        // once.
        final AtomicBoolean completed = new AtomicBoolean(false);
        try {
            sessionBillingLauncher.launch(activity, payClientId, subscriptionSecret, product, offerId,
                    isYearly, new MemberInterface.SubscriptionResultCallback() {
                        @Override
                        public void onSubscriptionSuccess() {
                            if (!completed.compareAndSet(false, true)) {
                                return;
                            }
                            // The finally block releases the lock even if forwarding throws
                            // something that runCallback does not catch.
                            try {
                                runCallback(() -> {
                                    if (callback != null) {
                                        callback.onSubscriptionSuccess();
                                    }
                                });
                            } finally {
                                releaseLock();
                            }
                        }

                        @Override
                        public void onSubscriptionFailed(String message) {
                            if (!completed.compareAndSet(false, true)) {
                                return;
                            }
                            // Order on failure: forward to the caller, then track the failure,
                            // then release the lock.
                            try {
                                runCallback(() -> {
                                    if (callback != null) {
                                        callback.onSubscriptionFailed(message);
                                    }
                                });
                            } finally {
                                try {
                                    // A tracker exception is logged and still ends in releaseLock.
                                    failureTracker.track(message, product, subscriptionSecret, payClientId);
                                } catch (Exception e) {
                                    DplLogger.logError(TAG, "trackSubscriptionFailed failed: " + e.getMessage());
                                } finally {
                                    releaseLock();
                                }
                            }
                        }

                        @Override
                        public void onSubscriptionCancel() {
                            if (!completed.compareAndSet(false, true)) {
                                return;
                            }
                            try {
                                runCallback(() -> {
                                    if (callback != null) {
                                        callback.onSubscriptionCancel();
                                    }
                                });
                            } finally {
                                releaseLock();
                            }
                        }
                    });
        } catch (Exception e) {
            // A synchronous throw from the launcher clears the lock directly.
            inProgress = false;
            DplLogger.logError(TAG, "launchBilling sync failure: " + e.getMessage());
            // Notifies the caller only if no outcome was delivered before the throw; a null
            // exception message arrives as the text "null".
            if (completed.compareAndSet(false, true)) {
                runSafely(() -> {
                    if (callback != null) {
                        callback.onSubscriptionFailed(String.valueOf(e.getMessage()));
                    }
                });
            }
        }
    }

    /**
     * Only clears inProgress; all three outcomes use it to release the lock.
     */
    public static void releaseLock() {
        clearInProgress();
    }

    public static void runCallback(Runnable r) {
        runSafely(r);
    }

    /**
     * Shields the flow from any Exception thrown by a callback by logging it under TAG and
     * swallowing it; an Error still propagates.
     */
    public static void runSafely(Runnable r) {
        try {
            r.run();
        } catch (Exception e) {
            DplLogger.logError(TAG, "subscription callback exception: " + e.getMessage());
        }
    }

    /**
     * Opens the native subscription page.
     */
    public static void show(@NonNull Activity activity,
                                    @Nullable String pageId,
                                    @Nullable String position) {
        // Opens the page without the annual-upgrade flag.
        showSubscriptionPage(activity, pageId, position, false);
    }
    
    /**
     * Opens the native subscription page via the router.
     *
     * @param activity source activity used to launch the subscription page
     * @param pageId source, passed as {@code src}
     * @param position trace id, passed as {@code traceId}
     * @param upgradeAnnually whether to append {@code upgradeAnnually=true}
     */
    public static void showSubscriptionPage(@NonNull Activity activity,
                                    @Nullable String pageId,
                                    @Nullable String position,
                                    boolean upgradeAnnually) {
        // 购买流程进行中时不打开页面
        if (inProgress) {
            // Does nothing, without logging, while a purchase holds the lock.
            return;
        }

        // Activity 正在结束时不打开页面
        if (activity.isFinishing()) {
            DplLogger.logError(TAG, "Activity is null or finishing, cannot show subscription");
            return;
        }

        // 境内版走 enalibaba://iapPayCN, 境外版走 enalibaba://iapPay
        boolean isAccioCnApp = SourcingBase.getInstance().getRuntimeContext().isAccioCnApp();
        String url = isAccioCnApp ? "enalibaba://iapPayCN?" : "enalibaba://iapPay?";
        if (pageId != null) {
            url = url + "src=" + Uri.encode(pageId);
        }
        if (position != null) {
            url = url + "&traceId=" + Uri.encode(position);
        }
        if (upgradeAnnually) {
            url = url + "&upgradeAnnually=true";
        }
        DplLogger.logVerbose(TAG, "show: jumping via router - uri=" + url
                + ", upgradeAnnually=" + upgradeAnnually);
        RouteConfig.getInstance().getRouter().jumpPage(activity, url);
    }

    /**
     * Registers a subscription result listener.
     */
    public static void registerResultCallback(@NonNull MemberInterface.SubscriptionResultCallback callback) {
        // Listeners are held by MemberRefresher, not by this class.
        MemberRefresher.register(callback);
    }

    /**
     * Removes a previously registered listener.
     */
    public static void unregisterResultCallback(@NonNull MemberInterface.SubscriptionResultCallback callback) {
        MemberRefresher.unregister(callback);
    }

    /**
     * 清除购买锁标记
     */
    public static void clearInProgress() {
        // Only resets the lock. A billing flow that is still running keeps going, and its later
        // outcome is still forwarded to the caller.
        inProgress = false;
    }

    /**
     * 委托 BackgroundPurchaseRestorer 在后台恢复购买
     */
    public static void resetSession() {
        // Leaves inProgress untouched; restoration is handled entirely by
        // BackgroundPurchaseRestorer.
        BackgroundPurchaseRestorer.restoreInBackground();
    }

    /**
     * Test-only seam for the billing entry point.
     */
    @VisibleForTesting
    public interface SessionBillingLauncher {
        /**
         * Receives the wrapping callback built in launchBilling, not the caller's own callback.
         */
        void launch(Activity activity,
                    String payClientId,
                    String subscriptionSecret,
                    String productId,
                    String offerId,
                    boolean isYearly,
                    MemberInterface.SubscriptionResultCallback callback);
    }

    /**
     * Test-only seam for SubscriptionTracker static calls.
     */
    @VisibleForTesting
    public interface SubscriptionFailureTracker {
        /**
         * Called on the failure path after the caller has been notified; any Exception it throws
         * is logged.
         */
        void track(String failureMessage, String product, String subscriptionSecret, String payClientId);
    }
}
