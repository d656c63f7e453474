/*
 * Restores a subscription purchase in the background. restoreInBackground creates a billing client
 * under a fresh request id and asks it for existing purchases. A returned token is bound through
 * PaymentBindHelper, and the outcome is passed to MemberRefresher. On success the purchase is also
 * acknowledged, but only when the config allows it. Each bind result is tracked together with how
 * long it took. The client is created once per run and released in every terminal branch: cancel,
 * error, bind success and bind failure.
 */
package unnamed;

import android.alibaba.member.subscription.billing.SubscriptionBillingClient;
import android.alibaba.member.subscription.data.api.PaymentBindCallback;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

/**
 * Restores purchases in the background.
 */
public final class BackgroundPurchaseRestorer {

    public static final String TAG = "SubscriptionBgService";
    public static final int RETRY_DELAY_MS = 200;
    /**
     * Used both as the billing client's scene and as the scene label in bind tracking, so both
     * sides of one run report under the same name.
     */
    public static final String RESTORE_SCENE = "restoreBackground";

    /**
     * Restore flow: passes the client along for acknowledgement and release
     */
    public static void restoreWithToken(String token, String productId, String orderToken, SubscriptionBillingClient client, String requestId) {
        // Plain pass-through; the client's ownership moves on to subscribeWithToken, which is
        // responsible for releasing it.
        subscribeWithToken(token, productId, orderToken, client, requestId);
    }

    public static void notifyRestoreResult(boolean success, String errorMessage) {
        reportRestoreResult(success, errorMessage);
    }

    /**
     * Binds the purchase token, then acknowledges it if enabled and releases the client
     */
    public static void subscribeWithToken(@NonNull String token,@Nullable String productId, @Nullable String orderToken, @NonNull SubscriptionBillingClient client, @Nullable String requestId) {
        PaymentBindHelper helper = new PaymentBindHelper();
        // elapsedRealtime is monotonic, so the tracked duration is unaffected by wall-clock
        // changes; a start of 5000 and a callback at 5350 report 350 ms.
        long startMs = SystemClock.elapsedRealtime();

        helper.bindPayment(token, orderToken, requestId, new PaymentBindCallback() {

            @Override
            public void onSuccess(Integer status) {
                DplLogger.logInfo(TAG, "Background purchase restoration successful");
                // The result is reported before acknowledging or releasing, so MemberRefresher
                // hears of success even if the later steps misbehave.
                notifyRestoreResult(true, null);
                if (SubscriptionConfigHelper.isAckEnabled()) {
                    // The listener is null, so the acknowledgement outcome is never observed here;
                    // it must be issued before release() below, since afterwards the client is
                    // gone.
                    client.acknowledgePurchase(token, null);
                }
                client.release();
                SubscriptionTracker.trackBind(true, null, SystemClock.elapsedRealtime() - startMs, RESTORE_SCENE, productId, requestId);
            }

            @Override
            public void onFailure(String message) {
                // The failure path never acknowledges; it only reports, releases and tracks.
                DplLogger.logDebug(TAG, "Background subscribeWithToken failed: " + message);
                notifyRestoreResult(false, message);
                client.release();
                SubscriptionTracker.trackBind(false, message, SystemClock.elapsedRealtime() - startMs, RESTORE_SCENE, productId, requestId);
            }
        });
    }

    /**
     * Reports the background restore result
     */
    public static void reportRestoreResult(boolean success, String errorMessage) {
        if (success) {
            MemberRefresher.notifyRestoreSuccess();
        } else {
            // A null message becomes "Unknown error", so MemberRefresher always receives non-null
            // text.
            MemberRefresher.notifyRestoreFailure(errorMessage != null ? errorMessage : "Unknown error");
        }
    }

    /**
     * Restore purchases in background.
     */
    public static void restoreInBackground() {
        DplLogger.logVerbose(TAG, "Starting background purchase restoration");
        // One id is shared by the billing client, the bind call and the tracking event, so all
        // events of a single run can be correlated.
        final String requestId = UUID.randomUUID().toString();
        final SubscriptionBillingClient client = new SubscriptionBillingClient(RESTORE_SCENE, requestId);
        client.restorePurchases(new SubscriptionBillingClient.PurchaseListener() {

            @Override
            public void onSuccess(@NonNull String token, @Nullable String productId, @Nullable String orderToken) {
                DplLogger.logVerbose(TAG, "Background restore found purchase token");
                // No release here, because subscribeWithToken releases the client in both of its
                // callbacks.
                restoreWithToken(token, productId, orderToken, client, requestId);
            }

            @Override
            public void onCancel() {
                DplLogger.logVerbose(TAG, "Background restore cancelled (no purchases to restore)");
                // A cancel means there was nothing to restore, so the client is freed without
                // binding.
                client.release();
            }

            @Override
            public void onError(int responseCode, @NonNull String debugMessage) {
                DplLogger.logError(TAG, "Background restore failed: " + responseCode + " - " + debugMessage);
                client.release();
            }
        });
    }
}
