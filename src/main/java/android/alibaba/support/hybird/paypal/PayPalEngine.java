package android.alibaba.support.hybird.paypal;

import android.alibaba.support.hybird.paypal.exception.NoResultException;
import android.alibaba.support.hybird.paypal.exception.UserCancelException;
import android.content.Context;
import android.os.SystemClock;

import com.braintreepayments.api.paypal.PayPalClient;
import com.braintreepayments.api.paypal.PayPalRequest;

import unnamed.PayPalTracker;

/**
 * Runs PayPal for the paypal module: init with a client token makes the client and collects the
 * device data, then requestPayment turns a request into a nonce. An initialised engine is made
 * the shared one in PayPalTracker, where the module finds it later.
 */
public class PayPalEngine {

    private static PayPalEngine sInstance;

    private PayPalClient mPayPalClient;
    private String mCachedDeviceData;
    private final PerfMetrics mPerfMetrics = new PerfMetrics();

    public static synchronized PayPalEngine getInstance() {
        if (sInstance == null) {
            sInstance = new PayPalEngine();
        }
        return sInstance;
    }

    /**
     * Throws when the client token is refused; the caller reports that as an init error.
     */
    public void init(Context context, String clientToken, PayPalResultCallback callback) {
        mPerfMetrics.initStart = SystemClock.elapsedRealtime();
        mPayPalClient = new PayPalClient(context, clientToken);
        mPerfMetrics.clientReady = SystemClock.elapsedRealtime();
        PayPalTracker.setEngine(this);
        fetchDeviceData(context, callback);
    }

    public void fetchDeviceData(Context context, PayPalResultCallback callback) {
        if (mPayPalClient == null) {
            callback.onPayPalGetDeviceDataFailure(new IllegalStateException("PayPal client is not initialised"));
            return;
        }
        try {
            mCachedDeviceData = mPayPalClient.collectDeviceData();
            mPerfMetrics.deviceDataReady = SystemClock.elapsedRealtime();
            callback.onPayPalGetDeviceDataSuccess(mCachedDeviceData);
        } catch (Exception e) {
            callback.onPayPalGetDeviceDataFailure(e);
        }
    }

    public void requestPayment(Context context, PayPalRequest request, PayPalResultCallback callback) {
        mPayPalClient.tokenize(request, (nonce, cancelled, error) -> {
            if (nonce != null) {
                callback.onPayPalSuccess(nonce, mCachedDeviceData);
            } else if (error != null) {
                callback.onPayPalFailure(error);
            } else if (cancelled) {
                callback.onPayPalFailure(new UserCancelException("user canceled"));
            } else {
                callback.onPayPalFailure(new NoResultException("no result"));
            }
        });
    }

    public boolean isInitialized() {
        return mPayPalClient != null;
    }

    public PayPalClient getPayPalClient() {
        return mPayPalClient;
    }

    public String getCachedDeviceData() {
        return mCachedDeviceData;
    }

    public PerfMetrics getPerfMetrics() {
        return mPerfMetrics;
    }

    /**
     * Times (elapsed realtime, ms) of the init steps, for debug logs.
     */
    public static class PerfMetrics {
        public long initStart;
        public long clientReady;
        public long deviceDataReady;

        public String format() {
            return "client:" + (clientReady - initStart) + "ms, deviceData:" + (deviceDataReady - initStart) + "ms";
        }
    }
}
