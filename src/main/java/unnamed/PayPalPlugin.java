/*
 * Bridges container method calls to a PayPal payment engine. onMethodCall sends three action names
 * to initPayPal, popPayPal and getDeviceData, and each answers through the ResultCallback, often
 * asynchronously. initPayPal must run first: it initializes PayPalEngine.getInstance() and fetches
 * device data. The other two actions read the engine from PayPalTracker and answer with an
 * initError when it is missing or not initialized. Every answer, including a failure, is sent as a
 * success Result whose JSON carries the real outcome, and most outcomes are also recorded through
 * PayPalTracker.
 */
package unnamed;

import android.alibaba.support.base.activity.ParentBaseActivity;
import android.alibaba.support.hybird.paypal.PayPalEngine;
import android.alibaba.support.hybird.paypal.PayPalResultCallback;
import android.alibaba.support.hybird.paypal.exception.NoResultException;
import android.alibaba.support.hybird.paypal.exception.UserCancelException;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.android.intl.hybrid.interfaces.IPayPalContainer;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.container.base.BaseModulePlugin;
import com.alibaba.intl.android.container.base.Result;
import com.alibaba.intl.android.container.base.ResultCallback;
import com.braintreepayments.api.paypal.PayPalAccountNonce;
import com.braintreepayments.api.paypal.PayPalCheckoutRequest;
import com.braintreepayments.api.paypal.PayPalRequest;

public class PayPalPlugin extends BaseModulePlugin {


    public final static boolean DEBUG_ENABLED = false;


    /**
     * Action names compared in onMethodCall; an incoming action must equal one of these exactly to
     * be handled.
     */
    public static final String INIT_ACTION = "initPaypal";

    public static final String POP_ACTION = "popPaypal";

    public static final String DEVICE_DATA_ACTION = "getDeviceData";

    public static final String TAG = "PayPalModulePlugin";

    /**
     * Token of the most recent initPayPal call that passed the cache check, shared by all plugin
     * instances. It is stored before initialization finishes, so it changes even when that
     * initialization later fails.
     */
    public static String cachedClientToken = null;

    @Override
    public String getRegisterPluginToken() {
        return "YOUR_REGISTER_PLUGIN_TOKEN";
    }

    /**
     * Returns true for the three known actions, meaning a result will be sent through the
     * callback. Any other action returns false, and a null action is safe because the constants
     * are compared against it rather than the reverse.
     */
    @Override
    public boolean onMethodCall(Context context, String action, JSONObject params, ResultCallback callback) {
        if (PayPalTracker.isDebug()) {
            PayPalTracker.log("method=" + action, " params=" + params, " context=" + context);
        }

        if (INIT_ACTION.equals(action)) {
            initPayPal(context, params, callback);
            return true;
        } else if (POP_ACTION.equals(action)) {
            popPayPal(context, params, callback);
            return true;
        } else if (DEVICE_DATA_ACTION.equals(action)) {
            getDeviceData(context, params, callback);
            return true;
        }
        return false;
    }

    /**
     * The synchronous form handles no action; all work goes through the callback form.
     */
    @Override
    public Result onMethodCall(Context context, String action, JSONObject params) {
        return null;
    }

    @SuppressWarnings("all")
    public static IPayPalContainer getPayPalContainer(Context context) {
        if (context instanceof IPayPalContainer) {
            return (IPayPalContainer) context;
        }
        return null;
    }

    /**
     * Readiness needs the container plus both its launcher and its client. A null container gives
     * false.
     */
    public static boolean isContainerReady(IPayPalContainer payPalContainer) {
        return payPalContainer != null && payPalContainer.getPayPalLauncher() != null &&
                payPalContainer.getPayPalClient() != null;
    }

    @SuppressWarnings("all")
    public void getDeviceData(final Context context, final JSONObject params,
                              final ResultCallback callback) {
        
        // Tracked before any check, so every request is counted even when it then fails.
        PayPalTracker.trackGetDeviceData();

        try {

            final PayPalEngine engine = PayPalTracker.getEngine();
            // Fails early with an initError result when no initialized engine is available.
            if (engine == null || engine.isInitialized() == false) {
                if (PayPalTracker.isDebug()) {
                    PayPalTracker.log("--------getDeviceData payPalClient instance initialized FAILED---->>>>> ");
                }
                final String errorMessage = "getDeviceData failed： the payPalClient is null, initialization failed.";
                sendErrorResult("false", errorMessage, "initError", callback);
                PayPalTracker.trackGetDeviceDataResult("false","initError",
                        errorMessage,null);
            } else {
                if (PayPalTracker.isDebug()) {
                    PayPalTracker.log(
                            "--------getDeviceData payPalClient instance initialized READY---->>>>>",
                            "PerfMetrics:" + engine.getPerfMetrics().format());
                }
                // The answer arrives later through this callback. Only the two device-data methods
                // send a result here. A device-data failure is still sent as a success Result,
                // carrying the error JSON built from the exception.
                engine.fetchDeviceData(context, new PayPalResultCallback() {
                    @Override
                    public void onPayPalFailure(Exception e) {
                    }

                    @Override
                    public void onPayPalGetDeviceDataFailure(Exception e) {
                        final JSONObject dic = PayPalTracker.buildDeviceDataError(e);
                        callback.sendResult(Result.setResultSuccess(dic));

                        PayPalTracker.trackGetDeviceDataResult("false", "deviceDataError",
                                "getDeviceData FAILED , error occurs during paypal sdk fetching deiceData :" + e,null);
                    }

                    @Override
                    public void onPayPalGetDeviceDataSuccess(String deviceData) {
                        JSONObject jsonObject = PayPalTracker.buildDeviceDataResult(deviceData);
                        callback.sendResult(Result.setResultSuccess(jsonObject));

                        PayPalTracker.trackGetDeviceDataResult("true","","",deviceData);
                          }

                    @Override
                    public void onPayPalSuccess(PayPalAccountNonce payPalAccountNonce, String deviceData) {

                    }
                });
                return;
            }
        } catch (Throwable throwable) {
            // Catches anything thrown while starting the request, errors included, and turns it
            // into a tracked deviceDataError result. Failures reported later through the callback
            // do not reach this block.
            final String methodError = throwable.toString();
            if (PayPalTracker.isDebug()) {
                PayPalTracker.logError(throwable, "--------getPaypalDeviceData FAILED---->>>>> ");
            }
            final String errorMessage = "getPaypalDeviceData failed. " + methodError;
            sendErrorResult("false", errorMessage, "deviceDataError", callback);
            PayPalTracker.trackGetDeviceDataResult("false","deviceDataError",
                    errorMessage,null);
        }
    }

    @SuppressWarnings("all")
    public void initPayPal(final Context context, final JSONObject params,
                           final ResultCallback callback) {

        // A missing clientToken gives null, which never passes the cache check below.
        String clientToken = params.getString("clientToken");


        // Shortcut: when the token is the same non-empty one as last time and the tracker's engine
        // already holds device data, the init answer is rebuilt from that data. This path skips
        // initialization and tracking.
        if(!TextUtils.isEmpty(cachedClientToken) && cachedClientToken.equals(clientToken)
                && PayPalTracker.getEngine() != null && PayPalTracker.getEngine().getCachedDeviceData() != null) {
            callback.sendResult(Result.setResultSuccess(PayPalTracker.buildInitResult(PayPalTracker.getEngine().getCachedDeviceData())));
            return;
        }
        cachedClientToken = clientToken;
        PayPalTracker.trackInitPaypal(clientToken);



        // clear the engine when the hosting activity is destroyed
        if (context instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) context;
            // A new listener is registered on every init that gets past the cache check. Each
            // listener removes itself only when its own activity is destroyed.
            activity.getApplication()
                    .registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                        @Override
                        public void onActivityCreated(
                                @NonNull android.app.Activity activity,
                                @Nullable Bundle savedInstanceState) {
                        }

                        @Override
                        public void onActivityStarted(@NonNull android.app.Activity activity) {
                        }

                        @Override
                        public void onActivityResumed(@NonNull android.app.Activity activity) {
                        }

                        @Override
                        public void onActivityPaused(@NonNull android.app.Activity activity) {
                        }

                        @Override
                        public void onActivityStopped(@NonNull android.app.Activity activity) {
                        }

                        @Override
                        public void onActivitySaveInstanceState(
                                @NonNull android.app.Activity activity,
                                @NonNull Bundle outState) {
                        }

                        @Override
                        public void onActivityDestroyed(@NonNull android.app.Activity activity) {
                            // Compares identity with the activity that called init, so other
                            // activities being destroyed leaves the engine in place.
                            if (activity == context) {
                                PayPalTracker.setEngine(null);
                                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                            }
                        }
                    });
        }

        try {

            // Initialization is asynchronous. Success is reported only after device data has been
            // fetched, and either failure callback ends the call with an initError result.
            final PayPalEngine engine = PayPalEngine.getInstance();
            engine.init(
                    context,
                    clientToken,
                    new PayPalResultCallback() {
                        @Override
                        public void onPayPalFailure(Exception e) {
                            final String errorMessage =
                                    "initPaypal failed： initialization failed. " + e;
                            sendErrorResult("false", errorMessage, "initError", callback);
                            PayPalTracker.trackInitPaypalResult("false","initError",
                                    errorMessage,null);
                        }

                        @Override
                        public void onPayPalGetDeviceDataFailure(Exception e) {
                            final String errorMessage =
                                    "initPaypal failed： fetching deviceData failed. " + e;
                            sendErrorResult("false", errorMessage, "initError", callback);
                            PayPalTracker.trackInitPaypalResult("false","initError",
                                    errorMessage,null);
                        }

                        @Override
                        public void onPayPalGetDeviceDataSuccess(String device_data) {

                            final JSONObject dic = PayPalTracker.buildInitResult(device_data);

                            if (PayPalTracker.isDebug()) {
                                PayPalTracker.log(
                                        "--------initPaypal payPalClient instance initialized SUCCESS---->>>>>",
                                        "PerfMetrics:" + engine.getPerfMetrics().format());
                            }

                            // When the calling context is a container, it receives the engine's
                            // client for later use; other contexts are skipped without error.
                            IPayPalContainer container = getPayPalContainer(context);
                            if(container != null) {
                                container.setPayPalClient(engine.getPayPalClient());
                            }

                            // This callback answers a successful init.
                            callback.sendResult(Result.setResultSuccess(dic));
                            PayPalTracker.trackInitPaypalResult("true","","", device_data);


                            if (PayPalTracker.isDebug()) {
                                PayPalTracker.log(
                                        "--------IMPORTANT NODE: initPaypal task resultCallback sended, result is SUCCESS---->>>>> ");
                            }

                        }

                        @Override
                        public void onPayPalSuccess(PayPalAccountNonce payPalAccountNonce,
                                                    String deviceData) {

                        }
                    });
        } catch (final Throwable initError) {
            // Covers anything thrown synchronously by getInstance or init. The thrown object's
            // text is appended to the tracked error message.
            final String initErrorMethod = initError.toString();
            if (PayPalTracker.isDebug()) {
                PayPalTracker.logError(initError,
                        "--------initPaypal payPalClient instance initialized FAILED---->>>>> ");
            }
            final String errorMessage =
                    "initPaypal failed： the payPalClient is null, initialization failed. "
                            + initErrorMethod;
            sendErrorResult("false", errorMessage, "initError", callback);
            PayPalTracker.trackInitPaypalResult("false","initError",
                    errorMessage,null);
        }
    }

    @SuppressWarnings("all")
    public void popPayPal(final Context context, final JSONObject params,
                          final ResultCallback callback) {
        // scene plays no part in building the request; it is only passed along to each tracking
        // call.
        final String scene = params.getString("scene");

        // The request parameters are tracked before the engine check, so attempts made before init
        // are counted too.
        PayPalTracker.trackPopPaypal(params.getString("clientToken"),params.getString("amount"),
                params.getString("currency"),params.getBooleanValue("requestBillingAgreement"),
                params.getBooleanValue("enableShippingAddress"),
                params.getBooleanValue("shippingAddressEditable"),params.getString("locale"),
                params.getString("displayName"),scene);


        try {

            final PayPalEngine engine = PayPalTracker.getEngine();
            // Unlike the other failure paths here, this initError answer is not tracked as a
            // result.
            if (engine == null || engine.isInitialized() == false) {
                final String errorMessage = "popPaypal fail: initPaypalClient First. ";
                sendErrorResult("false", errorMessage, "initError", callback);
            } else {
                final String clientToken = params.getString("clientToken");
                final String amount = params.getString("amount");


                final PayPalRequest paypalRequest;
                // A vaulted request needs no amount, but a one-time checkout does. A missing
                // amount ends the call with requestError before any loading dialog is shown.
                if (params.getBooleanValue("vaulted")) {
                    paypalRequest = PayPalTracker.buildPayPalVaultRequest(params);
                } else {
                    if (amount != null) {
                        paypalRequest = PayPalTracker.buildPayPalCheckoutRequest(amount, params);
                    } else {
                        final String errorMessage =
                                "popPaypal fail: required parameter amount is null";
                        sendErrorResult("false", errorMessage, "requestError", callback);
                        return;
                    }
                }

                // The loading dialog is dismissed by either answering callback. As a fallback, the
                // delayed task dismisses it after 15000 ms if the activity is still alive. The
                // no-argument Handler binds to the calling thread's Looper, so this code must run
                // on a thread that has one.
                if(context instanceof ParentBaseActivity){
                    ((ParentBaseActivity) context).showDialogLoading();
                    new Handler().postDelayed(() -> {
                        ParentBaseActivity activity = (ParentBaseActivity) context ;
                        if(!activity.isDestroyed() && !activity.isFinishing()){
                            activity.dismissDialogLoading();
                        }
                    },15000);
                }

                // Pay Later is turned on only when the parameter reads as the string true and the
                // request is a checkout request; for requests of other types the flag has no
                // effect.
                if("true".equals(params.getString("isOfferPayLater")) && paypalRequest instanceof PayPalCheckoutRequest){
                    ((PayPalCheckoutRequest)paypalRequest).setShouldOfferPayLater(true);
                }


                // Only onPayPalFailure and onPayPalSuccess answer this request; the device-data
                // callbacks do nothing here.
                engine.requestPayment(
                        context, paypalRequest, new PayPalResultCallback() {
                            @Override
                            public void onPayPalFailure(@NonNull Exception e) {
                                if(context instanceof ParentBaseActivity){
                                    ((ParentBaseActivity) context).dismissDialogLoading();
                                }
                                final JSONObject resultJson = PayPalTracker.buildPopPaypalError(e);
                                
                                // A cancellation or a missing result is reported as userCancel
                                // with the error JSON. Any other failure is sent as a pageError.
                                if  (e instanceof UserCancelException ||
                                        e instanceof NoResultException) {
                                    // both branches report a user cancellation
                                    final String isUserCancelWhenBackApp = params.getString("isUserCancelWhenBackApp");
                                    if (!TextUtils.isEmpty(isUserCancelWhenBackApp)
                                            && "true".equals(isUserCancelWhenBackApp)){
                                        notifyUserCancel(PayPalPlugin.this, e, resultJson, callback, scene);
                                        return;
                                    }

                                    notifyUserCancel(PayPalPlugin.this, e, resultJson, callback, scene);
                                    return;



                                } else {
                                    callback.sendResult(Result.setResultSuccess(resultJson));
                                    PayPalTracker.trackPopPaypalResult("false","pageError",
                                            "popPaypal fail result: PAGE-ERROR. " + e.toString(),
                                            null,null,null,null,scene);
                                }
                            }

                            @Override
                            public void onPayPalGetDeviceDataFailure(Exception e) {

                            }

                            @Override
                            public void onPayPalGetDeviceDataSuccess(String device_data) {

                            }

                            @Override
                            public void onPayPalSuccess(
                                    @NonNull final PayPalAccountNonce payPalAccountNonce,
                                    String deviceData) {

                                if(context instanceof ParentBaseActivity){
                                    ((ParentBaseActivity) context).dismissDialogLoading();
                                }

                                // The result JSON is built from the nonce and device data and sent
                                // before tracking reads the nonce's string, billing country code
                                // and email.
                                final JSONObject resultJson = PayPalTracker.buildPopPaypalResult(payPalAccountNonce,deviceData);
                                callback.sendResult(Result.setResultSuccess(resultJson));

                                PayPalTracker.trackPopPaypalResult("true","","",
                                        payPalAccountNonce.getString(),
                                        payPalAccountNonce.getBillingAddress().getCountryCodeAlpha2(),
                                        payPalAccountNonce.getEmail(),deviceData,scene);
                            }
                        });

                // Logged once the request has been handed to the engine; the outcome arrives later
                // through the callback.
                Logger5.log(TAG, "popPayPal start: ready to "
                        + "tokenizePayPalAccount");
            }
        } catch (final Throwable popError) {
            // Anything thrown while building or starting the request ends as a tracked pageError.
            // If the loading dialog was already shown, it is left to the delayed dismissal.
            final String popErrorMethod = popError.toString();
            final String errorMessage = "popPaypal fail: exception info: " + popErrorMethod;
            sendErrorResult("false", errorMessage, "pageError", callback);
            PayPalTracker.trackPopPaypalResult("false","pageError",
                    errorMessage,null,null,
                    null,null,scene);
        }
    }



    /**
     * A null callback drops the error without notice. The answer is always wrapped in a success
     * Result, so callers must read result, errorMessage and statusCode from the JSON to learn that
     * the call failed.
     */
    public final void sendErrorResult(final String result, final String errorMessage,
                                 final String statusCode, final ResultCallback callback) {
        if (callback == null) {
            return;
        }
        final JSONObject ret = new JSONObject();
        ret.put("result", result);
        ret.put("errorMessage", errorMessage);
        ret.put("statusCode", statusCode);
        callback.sendResult(Result.setResultSuccess(ret));
    }


    /**
     * Sends the prepared error JSON unchanged and tracks it as userCancel. Unlike sendErrorResult,
     * this method expects a non-null callback.
     */
    public final void sendUserCancelResult(@NonNull Exception e, JSONObject resultJson,
                                      ResultCallback callback, String scene) {
        callback.sendResult(Result.setResultSuccess(resultJson));

        PayPalTracker.trackPopPaypalResult("false","userCancel",
                "popPaypal fail result: USER-CANCELED. " + e.toString(),null,
                null,null,null,scene);
    }


    /**
     * Gives the anonymous callback an explicit plugin reference through which to reach
     * sendUserCancelResult.
     */
    public static void notifyUserCancel(PayPalPlugin payPalPlugin,Exception e, JSONObject resultJson, ResultCallback callback, String scene){
        payPalPlugin.sendUserCancelResult(e,resultJson, callback, scene);
    }
}
