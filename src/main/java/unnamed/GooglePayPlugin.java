/*
 * A hybrid-container plugin that turns four named calls from the page into Google Pay operations.
 * initGooglePay builds a PaymentsClient and stores it, with a mock flag, on the hosting context
 * when that context implements IGooglePayContainer. isReadyToGooglePay and openGooglePayPage read
 * that client back, so init must succeed first on the same container. The readiness answer comes
 * back later through a ReadyCompleteListenerImpl attached to the task. The payment sheet's outcome
 * comes back through a PaymentCallback that is registered on the container and matches request
 * code 9999. Failures go through sendResultFail.
 */
package unnamed;

import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.alibaba.android.intl.hybrid.interfaces.IGooglePayContainer;
import com.alibaba.android.intl.hybrid.interfaces.IGooglePaymentCallback;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.container.base.BaseModulePlugin;
import com.alibaba.intl.android.container.base.Result;
import com.alibaba.intl.android.container.base.ResultCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.WalletConstants;

import java.lang.ref.WeakReference;
import java.util.Optional;

public class GooglePayPlugin extends BaseModulePlugin {
    /**
     * Holds the callback from the most recent openGooglePayPage call, so onDestroy can detach its
     * ResultCallback.
     */
    public PaymentCallback googlePaymentCallback;
    /**
     * Ninety units of GooglePayHelper.UNIT_MILLIS. It is used only to build the mock transaction
     * time in openGooglePayPage.
     */
    public static final long EXPIRY_MILLIS = 90 * GooglePayHelper.UNIT_MILLIS;
    public static final String TAG = "GooglePayModulePlugin";

    @Override
    public String getRegisterPluginToken() {
        return "TEKJYazVL64GvOXQLwQzWKkbEAhxVmJM3SHs6pMqv1E=";
    }

    @Override
    public Result onMethodCall(Context context, String methodName, JSONObject params) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the callback cleared, handleResult's null check means a result that arrives after
        // destruction is not reported to the page.
        if (googlePaymentCallback != null) {
            PaymentCallback.setCallback(googlePaymentCallback, null);
        }
    }

    @Override
    public boolean onMethodCall(Context context, String methodName, JSONObject params, ResultCallback callback) {
        // Returns true for the four handled names to show the call was taken. Any other name
        // returns false.
        if (methodName.equals("initGooglePay")) {
            initGooglePay(context, params, callback);
            return true;
        } else if (methodName.equals("isReadyToGooglePay")) {
            isReadyToGooglePay(context, params, callback);
            return true;
        } else if (methodName.equals("openGooglePayPage")) {
            openGooglePayPage(context, params, callback);
            return true;
        } else if (methodName.equals("isGoogleServiceUsable")) {
            isGoogleServiceUsable(callback);
            return true;
        }
        return false;
    }

    /**
     * When callback is null, this does nothing at all, not even logging. Otherwise it sends a fail
     * result and then logs the reason.
     */
    private void sendResultFail(String failReason, ResultCallback callback) {
        if (callback == null) {
            return;
        }
        callback.sendResult(Result.setResultFail(failReason));
        Logger4.log(TAG, failReason);
    }

    /**
     * Only a context that itself implements IGooglePayContainer is accepted. Any other context,
     * null included, gives null, and each caller reports its own failure.
     */
    public final IGooglePayContainer getContainer(Context context) {
        if (context instanceof IGooglePayContainer) {
            return (IGooglePayContainer) context;
        }

        return null;
    }

    public void initGooglePay(Context context, JSONObject params, ResultCallback callback) {
        PaymentsClient paymentsClient = null;
        String errorMsg = "";
        if (context == null){
            sendResultFail("GooglePlayServices Is Not Available: context is null", callback);
            return;
        }
        // Any status other than SUCCESS stops here, and the numeric status is appended to the
        // reason.
        int googlePlayServicesAvailable = GooglePayHelper.checkGooglePlayServices(context);
        if (googlePlayServicesAvailable != ConnectionResult.SUCCESS){
            sendResultFail("GooglePlayServices Is Not Available:" + googlePlayServicesAvailable, callback);
            return;
        }
        // Production is the default environment. A params "environment" integer replaces it, and
        // "mock" defaults to false unless params sets it.
        int environment = WalletConstants.ENVIRONMENT_PRODUCTION;
        if (params != null && params.containsKey("environment")) {
            environment = params.getIntValue("environment");
        }
        boolean isMockData = false;
        if (params != null && params.containsKey("mock")) {
            isMockData = params.getBooleanValue("mock");
        }
        Logger4.log(TAG, "initGooglePay with environment value:" + environment);
        try {
            // The cast throws if context is not an Activity. The catch keeps that error, or any
            // error from creating the client, in errorMsg, so the null client leads to the fail
            // result below.
            paymentsClient = GooglePayHelper.createPaymentsClient((Activity)context, environment);
        } catch (Exception e) {
            errorMsg = e.toString();
        }
        if (paymentsClient != null) {
            IGooglePayContainer container = this.getContainer(context);
            if (container != null) {
                // The mock flag and the client are stored before success is reported. The later
                // calls read both from the container.
                container.setIsMockData(isMockData);
                container.setGooglePayClient(paymentsClient);
                callback.sendResult(Result.setResultSuccess(null));
                Logger4.log(TAG, "initGooglePay success");
            } else {
                sendResultFail("initGooglePay fail: the hybrid container did not implement IGooglePayContainer", callback);
            }
        } else {
            sendResultFail("initGooglePay fail:" + errorMsg, callback);
        }
    }

    public void isGoogleServiceUsable(ResultCallback callback) {
        // Checks against the application context, not the caller's. The answer is the string
        // "true" or "false", and it is sent as a success result either way.
        boolean isGoogleServiceUsable = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(SourcingBase.getInstance().getApplicationContext()) == ConnectionResult.SUCCESS);
        final JSONObject resultData = new JSONObject();
        if (isGoogleServiceUsable) {
            resultData.put("result", "true");
        } else {
            resultData.put("result", "false");
        }
        // The tracking event is recorded even when there is no callback to answer.
        BusinessTrackInterface.getInstance().onCustomEvent(TAG,"isGoogleServiceUsable", new TrackMap("result", String.valueOf(isGoogleServiceUsable)));
        if (callback != null) {
            callback.sendResult(Result.setResultSuccess(resultData));
        }
    }

    public void isReadyToGooglePay(Context context, JSONObject params, ResultCallback callback) {
        try {
            IGooglePayContainer container = this.getContainer(context);
            if (container != null) {
                PaymentsClient client = container.getGooglePayClient();
                if (client != null) {
                    IsReadyToPayRequest isReadyToPayRequest = null;
                    // In real mode, params is itself the IsReadyToPayRequest JSON and is passed on
                    // as a string. In mock mode, params is ignored and the helper's request is
                    // used.
                    if (!container.isMockData()) {
                        Optional<JSONObject> request = Optional.ofNullable(params);
                        if (request.isPresent()) {
                            isReadyToPayRequest = IsReadyToPayRequest.fromJson((request.get()).toString());
                        } else {
                            sendResultFail("isReadyToGooglePay params is null", callback);
                            return;
                        }
                    } else {
                        isReadyToPayRequest = IsReadyToPayRequest.fromJson((GooglePayHelper.getIsReadyToPayRequest().get()).toString());
                    }

                    // The check runs asynchronously. This method returns before the answer, which
                    // the listener delivers.
                    Task<Boolean> task = client.isReadyToPay(isReadyToPayRequest);

                    ReadyCompleteListener callbackImpl = new ReadyCompleteListenerImpl(this, callback);
                    // Registering with the Activity scopes the listener to it, so Play services
                    // removes it when the activity stops.
                    task.addOnCompleteListener((Activity) context, callbackImpl);
                } else {
                    sendResultFail("isReadyToGooglePay fail: initGooglePayClient First", callback);
                }
            } else {
                sendResultFail("isReadyToGooglePay fail: the hybrid container did not implement IGooglePayContainer", callback);
            }
        } catch (Exception e) {
            // This also catches JSON parsing errors from fromJson and the Activity cast, reporting
            // them as fail results.
            sendResultFail("isReadyToGooglePay fail:" + e.toString(), callback);
        }
    }

    public void openGooglePayPage(Context context, JSONObject params, ResultCallback callback) {
        try {
            IGooglePayContainer container = this.getContainer(context);
            if (container != null) {
                PaymentsClient client = container.getGooglePayClient();
                if (client != null) {
                    PaymentDataRequest request = null;
                    String isMainThreadCallback = "false";
                    // isMainThreadCallback is an option for this plugin, not part of the Google
                    // Pay request. It is removed from the caller's params before params is parsed
                    // as PaymentDataRequest JSON. Only the exact string "true" switches to
                    // main-thread delivery.
                    if (params != null && params.containsKey("isMainThreadCallback")) {
                        isMainThreadCallback = params.getString("isMainThreadCallback");
                        params.remove("isMainThreadCallback");
                    }
                    if (!container.isMockData()) {
                        Optional<JSONObject> optional = Optional.ofNullable(params);
                        if (optional.isPresent()) {
                            request = PaymentDataRequest.fromJson((optional.get()).toString());
                        } else {
                            sendResultFail("openGooglePayPage params is null", callback);
                            return;
                        }
                    } else {
                        // This works out to 90 units plus 14.66 units, rounded to whole
                        // milliseconds. With a UNIT_MILLIS of 1000, the sum would be 90000 + 14660
                        // = 104660.
                        long transactionMillis = EXPIRY_MILLIS + Math.round(14.66 * GooglePayHelper.UNIT_MILLIS);
                        request = PaymentDataRequest.fromJson((GooglePayHelper.getPaymentDataRequest(transactionMillis).get()).toString());
                    }

                    Logger4.log(TAG, "openGooglePayPage start");
                    // A new PaymentCallback replaces the field's previous one. It is handed to the
                    // container before the sheet is started, so it is in place when the result
                    // comes back.
                    this.googlePaymentCallback  = new PaymentCallback(callback, isMainThreadCallback);
                    container.setGooglePaymentCallback(this.googlePaymentCallback);
                    // 9999 must match the request code checked in PaymentCallback.callback. The
                    // payment outcome arrives as an activity result through that callback, not
                    // from this call.
                    AutoResolveHelper.resolveTask(client.loadPaymentData(request), (Activity) context, 9999);
                } else {
                    sendResultFail("openGooglePayPage fail: initGooglePayClient First", callback);
                }
            } else {
                sendResultFail("openGooglePayPage fail: the hybrid container did not implement IGooglePayContainer", callback);
            }
        } catch (Exception e) {
            sendResultFail("openGooglePayPage fail:" + e.toString(), callback);
        }
    }

    /**
     * Holds the page's ResultCallback only weakly, so a pending task does not keep it reachable.
     * If it has been collected, the readiness answer is dropped without notice.
     */
    public abstract class ReadyCompleteListener implements OnCompleteListener<Boolean> {
        public WeakReference<ResultCallback> callbackRef;

        public ReadyCompleteListener(ResultCallback callback) {
            this.callbackRef = new WeakReference<ResultCallback>(callback);
        }

        public ResultCallback getCallback() {
            // The local variable hides the field, so the field is read through the qualified this.
            WeakReference<ResultCallback> callbackRef = ReadyCompleteListener.this.callbackRef;
            if (callbackRef != null) {
                return callbackRef.get();
            }
            return null;
        }

        @Override
        public void onComplete(@NonNull Task<Boolean> task) {
            try {
                boolean result = false;
                String errorMsg = "";
                // On success, sends {"isReadyToGooglePay": true or false}. On failure, sends a
                // fail result carrying the task's exception.
                if (task.isSuccessful()) {
                    if (getCallback() != null) {
                        JSONObject resultData = new JSONObject();
                        result = task.getResult();
                        resultData.put("isReadyToGooglePay", result);
                        getCallback().sendResult(Result.setResultSuccess(resultData));
                        Logger4.log(TAG, "isReadyToGooglePay result:" + String.valueOf(result));
                    }
                } else {
                    if (getCallback() != null) {
                        errorMsg = "isReadyToGooglePay fail:" + task.getException().toString();
                        getCallback().sendResult(Result.setResultFail(errorMsg));
                        Logger4.log(TAG, errorMsg);
                    }
                }
            } catch (Exception e) {
                // Exceptions raised while answering are only logged here, and the caller gets no
                // reply.
                Logger4.log(TAG, e.toString());
            }
        }
    }

    /**
     * Delivers the payment sheet's activity result to the ResultCallback captured by
     * openGooglePayPage. onDestroy may have cleared that callback.
     */
    public class PaymentCallback implements IGooglePaymentCallback {
        public ResultCallback callback;
        public String mainThreadFlag;

        public PaymentCallback(ResultCallback callback, String mainThreadFlag) {
            this.callback = callback;
            this.mainThreadFlag = mainThreadFlag;
        }

        /**
         * Maps the result to resultCode 1 (OK, with the payment data parsed into resultObject), 2
         * (cancelled) or 3 (error, with statusCode). Any other code sends an empty object. Each of
         * these is sent as a success result, for example {"resultCode":2} when the user cancels. A
         * fail result is sent only when an exception is thrown.
         */
        public final void handleResult(int resultCode, Intent dataIntent) {
            String errorMsg = "";
            final JSONObject resultData = new JSONObject();
            try {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        resultData.put("resultCode", 1);
                        PaymentData putDate = PaymentData.getFromIntent(dataIntent);
                        String paymentData = putDate != null ? putDate.toJson() : null;
                        resultData.put("resultObject", JSON.parseObject(paymentData));
                        break;
                    case Activity.RESULT_CANCELED:
                        resultData.put("resultCode", 2);
                        break;
                    case AutoResolveHelper.RESULT_ERROR:
                        resultData.put("resultCode", 3);
                        final Status status = AutoResolveHelper.getStatusFromIntent(dataIntent);
                        resultData.put("statusCode", status.getStatusCode());
                        break;
                    default:
                        break;
                }
                if (this.callback != null) {
                    callback.sendResult(Result.setResultSuccess(resultData));
                    Logger4.log(TAG, "OpenGooglePayPage result:" + resultData.toString());
                }
            } catch (Exception e) {
                if (callback != null) {
                    errorMsg = "OpenGooglePayPage result:" + e.toString();
                    callback.sendResult(Result.setResultFail(errorMsg));
                    Logger4.log(TAG, errorMsg);
                }
            }
        }

        @Override
        public boolean callback(int requestCode, int resultCode, Intent dataIntent) {
            // Only request code 9999 is handled and answered with true. Any other code returns
            // false, to show it was not handled here.
            if (requestCode == 9999) {
                if ("true".equals(this.mainThreadFlag)) {
                    // With the flag set, handleResult runs later on the main looper, while true is
                    // returned at once.
                    new Handler(Looper.getMainLooper()).post(() -> handleResult(resultCode, dataIntent));
                } else {
                    handleResult(resultCode, dataIntent);
                }
                return true;
            }

            return false;
        }

        /**
         * onDestroy uses this to clear the callback, passing null. It returns the value it set.
         */
        public static ResultCallback setCallback(PaymentCallback paymentCallback, ResultCallback resultCallback) {
            paymentCallback.callback = resultCallback;
            return resultCallback;
        }
    }
}
