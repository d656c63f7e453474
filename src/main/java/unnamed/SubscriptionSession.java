/*
 * Drives one subscription purchase from product lookup to confirmation. launchBilling queries
 * product details, picks the matching entry and starts the billing flow with a PurchaseHandler. On
 * success, startPurchaseFlow stores the token data, shows a status dialog and calls
 * subscribeWithToken, which passes the token to PaymentBindHelper and updates the dialog.
 * StatusActionListener reports the dialog outcome to the stored callback and clears the data, or
 * retries the bind with the stored token. The volatile launching flag blocks overlapping launches
 * and is cleared by failLaunch, by each PurchaseHandler callback and by reset.
 */
package unnamed;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.subscription.billing.SubscriptionBillingClient;
import android.alibaba.member.subscription.callback.RestoreCompletionListener;
import android.alibaba.member.subscription.data.api.PaymentBindCallback;
import android.alibaba.member.subscription.ui.LoadingDialogFragment;
import android.alibaba.member.subscription.ui.SubscriptionStatusDialog;
import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.galnetra.android.app.R;
import com.galnetra.android.dialog.AccioDplDialog;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import java.lang.ref.WeakReference;

public final class SubscriptionSession {
    public static final String TAG = "SubscriptionSession";

    // 默认错误码
    public static final int DEFAULT_ERROR_CODE = -100;

    /**
     * The activity is held weakly so the session does not keep it alive. Each use re-reads it and
     * gives up when it is gone or finishing.
     */
    public final WeakReference<Activity> activityRef;
    /**
     * Each session creates its own billing client; reset releases it.
     */
    public final SubscriptionBillingClient billingClient;
    public final String clientId;
    public final String clientSecret;

    /**
     * Created by showStatusDialog and read by updateStatusDialog and StatusActionListener.onClose;
     * set back to null when dismissed.
     */
    public SubscriptionStatusDialog statusDialog;
    public LoadingDialogFragment loadingDialog;

    // 购买相关数据
    public String purchaseToken;
    /**
     * These fields and callback are set by startPurchaseFlow and used by retryLastPurchase and
     * StatusActionListener. clearSession and reset null them; productId here holds the plan id,
     * not the id passed to launchBilling.
     */
    public String orderId;
    public String productId;
    public MemberInterface.SubscriptionResultCallback callback;
    /**
     * Set only to true, after a successful bind or restore; neither reset nor clearSession clears
     * it.
     */
    public boolean purchaseCompleted = false; // 标记支付是否已完成

    // 防并发和竞态条件支持
    public volatile boolean launching = false;   // 防并发标志

    public SubscriptionSession(@NonNull Activity activity, String clientId, String clientSecret) {
        this.activityRef = new WeakReference<>(activity);
        this.billingClient = new SubscriptionBillingClient(clientId, clientSecret);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /**
     * 创建订阅会话
     */
    public static SubscriptionSession create(@NonNull Activity activity, String clientId, String clientSecret) {
        return new SubscriptionSession(activity, clientId, clientSecret);
    }

    /**
     * 发起订阅购买流程
     */
    public void launchBilling(@NonNull String productIdWithOffer,
                               @Nullable String username,
                               boolean isAutoRenew,
                               @Nullable MemberInterface.SubscriptionResultCallback callback) {
        // The activity is resolved once here and captured by the product-details callback, which
        // hands it to launchBillingFlowDirect.
        Activity activity = activityRef.get();
        if (activity == null) {
            if (callback != null) {
                callback.onSubscriptionFailed("Activity not available");
            }
            return;
        }

        // A second call while a launch is in progress fails at once through the callback, without
        // starting another flow. The flag stays set for the running launch.
        if (launching) {
            DplLogger.logError(TAG, "launchBilling: already launching, ignoring duplicate request");
            if (callback != null) {
                callback.onSubscriptionFailed("Purchase flow already in progress");
            }
            return;
        }

        // The flag is set before the asynchronous query, so a request arriving before the query
        // answers is rejected.
        launching = true;
        showLoadingDialog();

        billingClient.queryProductDetails(productIdWithOffer, result -> {
            // The loading dialog is closed first, so both the failure and the launch branches
            // leave it dismissed.
            dismissLoadingDialog();

            // An empty product list counts as failure too. When the result carries no error, the
            // message falls back to generic text and the code to DEFAULT_ERROR_CODE.
            if (!result.isSuccess() || result.getProductDetails().isEmpty()) {
                String errorMessage = (result.getError() != null)
                        ? result.getError().getMessage()
                        : "Failed to load product details";
                int errorCode = ((result.getError() != null)
                        ? result.getError().getCode()
                        : DEFAULT_ERROR_CODE);
                failLaunch(errorCode, errorMessage, callback);
                return null;
            }

            // Only the part before the first '#' is matched, while the full string still goes to
            // launchBillingFlowDirect. For example, "plan_monthly#intro" matches on
            // "plan_monthly", and a string without '#' is used whole. Each entry's e() value is
            // compared, and the first equal one wins.
            String baseProductId = productIdWithOffer.split("#")[0];
            ProductDetails targetProductDetail = null;
            for (ProductDetails productDetail : result.getProductDetails()) {
                if (productDetail.e().equals(baseProductId)) {
                    targetProductDetail = productDetail;
                    break;
                }
            }

            if (targetProductDetail != null) {
                billingClient.launchBillingFlowDirect(
                        activity,
                        targetProductDetail,
                        productIdWithOffer,
                        username,
                        isAutoRenew,
                        new PurchaseHandler(productIdWithOffer, callback));
            } else {
                failLaunch(DEFAULT_ERROR_CODE, "Product details not found", callback);
            }
            return null;
        });
    }

    /**
     * Releases the launch guard and reports the message to the callback and MemberRefresher. Only
     * a BILLING_UNAVAILABLE code also shows the unavailable dialog.
     */
    public final void failLaunch(int code, String message,
                            @Nullable MemberInterface.SubscriptionResultCallback callback) {
        launching = false;
        DplLogger.logDebug(TAG, "launchBilling failed: " + message + " (" + code + ")");
        if (callback != null) {
            callback.onSubscriptionFailed(message);
        }
        MemberRefresher.onError(message);

        if (code == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            showUnavailableDialog();
        }
    }

    /**
     * 购买回调处理（成功/取消/失败）
     */
    public class PurchaseHandler implements SubscriptionBillingClient.PurchaseListener {
        /**
         * Holds the full id passed to launchBilling, including any offer suffix. It is used for
         * cancel and error tracking.
         */
        public final String productId;
        public final MemberInterface.SubscriptionResultCallback callback;
        /**
         * Captured when the handler is built, just before the billing flow starts. Each tracking
         * call reports milliseconds elapsed since then.
         */
        public final long startTime = SystemClock.elapsedRealtime();

        public PurchaseHandler(String productId, @Nullable MemberInterface.SubscriptionResultCallback callback) {
            this.productId = productId;
            this.callback = callback;
        }

        @Override
        public void onSuccess(@NonNull String token, @NonNull String orderId, @Nullable String planId) {
            // The finally block clears launching even if startPurchaseFlow or tracking throws, so
            // a later launchBilling is not blocked.
            try {
                startPurchaseFlow(token, orderId, planId, callback);
                // Success tracking reports the planId from the purchase, whereas cancel and error
                // tracking report this handler's productId.
                SubscriptionTracker.trackLaunchBilling("success", planId, orderId, null, SystemClock.elapsedRealtime() - startTime, clientId, clientSecret);
            } finally {
                launching = false;
                DplLogger.logVerbose(TAG, "PurchaseHandler.onSuccess: cleared launching state");
            }
        }

        @Override
        public void onCancel() {
            try {
                if (callback != null) {
                    callback.onSubscriptionCancel();
                }
                SubscriptionTracker.trackLaunchBilling("cancel", productId, null, null, SystemClock.elapsedRealtime() - startTime, clientId, clientSecret);
            } finally {
                launching = false;
                DplLogger.logVerbose(TAG, "PurchaseHandler.onCancel: cleared launching state");
            }
        }

        @Override
        public void onError(int responseCode, String message) {
            try {
                // An unavailable billing service shows the dialog in addition to the normal
                // failure reporting below.
                if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                    showUnavailableDialog();
                }
                // One message built from the code and text is used for the callback,
                // MemberRefresher and tracking alike.
                String errorMsg = SubscriptionTracker.buildErrorMessage(responseCode, message);
                if (callback != null) {
                    callback.onSubscriptionFailed(errorMsg);
                }
                MemberRefresher.onError(errorMsg);
                SubscriptionTracker.trackLaunchBilling("fail", productId, null, errorMsg, SystemClock.elapsedRealtime() - startTime, clientId, clientSecret);
            } finally {
                launching = false;
                DplLogger.logVerbose(TAG, "PurchaseHandler.onError: cleared launching state");
            }
        }
    }

    /**
     * 处理购买成功后续流程（绑定等）
     */
    public final void startPurchaseFlow(@NonNull String purchaseToken,
                                    String orderId,
                                    String planId,
                                    @Nullable MemberInterface.SubscriptionResultCallback callback) {
        // The purchase is stored so that retryLastPurchase can resend the same token if the bind
        // fails.
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.productId = planId;
        this.callback = callback;

        // The dialog is shown before binding because updateStatusDialog changes nothing unless a
        // status dialog is showing.
        showStatusDialog();
        subscribeWithToken(purchaseToken, orderId, planId);
    }

    /**
     * 恢复购买
     */
    public void restorePurchases(@Nullable RestoreCompletionListener restoreListener) {
        // Restore goes through startPurchaseFlow, so a restored purchase gets the status dialog
        // and bind as well. The inner callback replaces the stored one, and launching is not
        // touched.
        billingClient.restorePurchases(new SubscriptionBillingClient.PurchaseListener() {
            @Override
            public void onSuccess(@NonNull String purchaseToken, @Nullable String orderId, @Nullable String planId) {
                startPurchaseFlow(purchaseToken, orderId, planId, new MemberInterface.SubscriptionResultCallback() {
                    @Override
                    public void onSubscriptionSuccess() {
                        // Completion is marked and MemberRefresher.refresh called before the
                        // listener is told.
                        purchaseCompleted = true;
                        MemberRefresher.refresh();
                        if (restoreListener != null) {
                            restoreListener.onRestoreComplete();
                        }
                    }

                    @Override
                    public void onSubscriptionFailed(String error) {
                        MemberRefresher.onError(error);
                        if (restoreListener != null) {
                            restoreListener.onRestoreError(error);
                        }
                    }

                    @Override
                    public void onSubscriptionCancel() {
                        // Do nothing
                    }
                });
            }

            // A cancelled restore is reported to the listener as completion, not as an error.
            @Override
            public void onCancel() {
                if (restoreListener != null) {
                    restoreListener.onRestoreComplete();
                }
            }

            @Override
            public void onError(int responseCode, @NonNull String message) {
                MemberRefresher.onError(message);
                if (restoreListener != null) {
                    restoreListener.onRestoreError(message);
                }
            }
        });
    }

    /**
     * 绑定 token
     */
    public final void subscribeWithToken(@NonNull String purchaseToken, String orderId, String planId) {
        // Start of the bind timing reported by trackBind on both outcomes.
        long startTime = SystemClock.elapsedRealtime();
        PaymentBindHelper helper = new PaymentBindHelper();
        helper.bindPayment(purchaseToken, planId, clientSecret, new PaymentBindCallback() {
            @Override
            public void onSuccess(Integer status) {
                // Acknowledgement runs only when the config enables it. Its result is only
                // tracked, and success is marked without waiting for it.
                if (SubscriptionConfigHelper.isAckEnabled()) {
                    billingClient.acknowledgePurchase(purchaseToken, (code, msg) -> {
                        SubscriptionTracker.trackAckPurchase(code, msg, clientId, orderId, clientSecret);
                        return null;
                    });
                }
                purchaseCompleted = true;
                updateStatusDialog(SubscriptionStatusDialog.Status.SUCCESS);
                SubscriptionTracker.trackBind(true, null, SystemClock.elapsedRealtime() - startTime, clientId, orderId, clientSecret);
            }

            @Override
            public void onFailure(String error) {
                // The stored token data is kept on failure, so onRestoreAndContinue can resend it
                // through retryLastPurchase.
                DplLogger.logDebug(TAG, "subscribeWithToken error: " + error);
                updateStatusDialog(SubscriptionStatusDialog.Status.ERROR);
                SubscriptionTracker.trackBind(false, error, SystemClock.elapsedRealtime() - startTime, clientId, orderId, clientSecret);
            }
        });
    }

    /**
     * Rebinds the stored token. With no stored token, as after clearSession or reset, it shows
     * ERROR instead.
     */
    public final void retryLastPurchase() {
        if (purchaseToken != null) {
            SubscriptionTracker.trackPaymentRetry(productId, orderId, clientId, clientSecret);
            DplLogger.logVerbose(TAG, "retryLastPurchase: productId=" + productId + ", orderId=" + orderId);

            // LOADING is shown while the bind runs; subscribeWithToken then switches the dialog to
            // SUCCESS or ERROR.
            updateStatusDialog(SubscriptionStatusDialog.Status.LOADING);
            subscribeWithToken(purchaseToken, orderId, productId);
        } else {
            DplLogger.logDebug(TAG, "retryLastPurchase: currentPurchaseToken is null");
            updateStatusDialog(SubscriptionStatusDialog.Status.ERROR);
        }
    }

    /**
     * Releases the billing client and clears the purchase data and the launch guard. It does not
     * dismiss dialogs or clear purchaseCompleted.
     */
    public void reset() {
        billingClient.release();
        purchaseToken = null;
        orderId = null;
        productId = null;
        callback = null;
        launching = false;
    }

    /**
     * Attached to each status dialog. Close and continue end in clearSession, while
     * restore-and-continue retries and keeps the data.
     */
    public class StatusActionListener implements SubscriptionStatusDialog.OnStatusActionListener {
        @Override
        public void onClose() {
            // 将当前弹窗状态报告给 callback
            if (statusDialog != null) {
                // The dialog's current status is mapped to a result and reported on the stored
                // callback. This must happen before clearSession nulls the callback.
                SubscriptionStatusMapper.map(statusDialog.getCurrentStatus()).report(callback);
            }
            clearSession();
        }

        @Override
        public void onContinue() {
            // Continue reports success whatever status the dialog shows.
            if (callback != null) {
                callback.onSubscriptionSuccess();
            }
            MemberRefresher.refresh();
            clearSession();
        }

        @Override
        public void onRestoreAndContinue() {
            retryLastPurchase();
        }

        /**
         * Clears only the purchase data and the status dialog; launching and purchaseCompleted
         * keep their values.
         */
        public final void clearSession() {
            purchaseToken = null;
            orderId = null;
            productId = null;
            callback = null;
            dismissStatusDialog();
        }
    }

    // ===== 弹窗管理 =====

    public final void showUnavailableDialog() {
        // The activity is re-read when the runnable runs, because posting may delay it past the
        // activity's end.
        Runnable showDialog = () -> {
            Activity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            new AccioDplDialog(activity)
                    .title(activity.getString(R.string.subscription_unavailable_noti_title))
                    .content(activity.getString(R.string.subscription_unavailable_noti_content))
                    .positiveText(activity.getString(R.string.subscription_unavailable_noti_action))
                    .onPositive((dialog, which) -> dialog.dismiss())
                    .show();
        };

        // On the main thread the dialog is shown at once; from any other thread it is posted to
        // the main looper. showStatusDialog and updateStatusDialog follow the same pattern.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            showDialog.run();
        } else {
            new Handler(Looper.getMainLooper()).post(showDialog);
        }
    }

    /**
     * Runs on the calling thread, unlike the other show methods. Without a FragmentActivity it
     * only logs, and the launch goes on without a loading dialog.
     */
    public final void showLoadingDialog() {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) return;

        if (!(activity instanceof FragmentActivity)) {
            DplLogger.logError(TAG, "showLoadingDialog: Activity is not FragmentActivity, cannot show loading");
            return;
        }

        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        // Any earlier loading dialog is dismissed first, so only one is tracked in the field.
        dismissLoadingDialog();
        loadingDialog = LoadingDialogFragment.newInstance();
        loadingDialog.showSafely(fragmentActivity.getSupportFragmentManager());
    }

    public final void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismissSafely();
            loadingDialog = null;
        }
    }

    public final void showStatusDialog() {
        Runnable showDialog = () -> {
            Activity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;

            // A showing status dialog is replaced, and the field then points at the new one with a
            // fresh listener.
            dismissStatusDialog();
            statusDialog = new SubscriptionStatusDialog(activity);
            statusDialog.setOnStatusActionListener(new StatusActionListener());
            statusDialog.show();
        };

        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            showDialog.run();
        } else {
            new Handler(Looper.getMainLooper()).post(showDialog);
        }
    }

    public final void updateStatusDialog(SubscriptionStatusDialog.Status status) {
        Runnable updateUI = () -> {
            Dialog d = statusDialog;
            // If no status dialog is showing, the status is dropped rather than queued.
            if (d != null && d.isShowing()) {
                statusDialog.updateStatus(status);
            }
        };

        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            updateUI.run();
        } else {
            new Handler(Looper.getMainLooper()).post(updateUI);
        }
    }

    public final void dismissStatusDialog() {
        if (statusDialog != null) {
            statusDialog.dismiss();
            statusDialog = null;
        }
    }

    /**
     * Closes the status dialog, then the loading dialog.
     */
    public final void dismissDialogs() {
        dismissStatusDialog();
        dismissLoadingDialog();
    }
}
