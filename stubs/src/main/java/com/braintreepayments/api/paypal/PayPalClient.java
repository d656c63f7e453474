// Stand-in for Braintree 5 (not served): com.braintreepayments.api.paypal.PayPalClient. There is no
// PayPal here: every payment ends cancelled (unpaid) unless a test's own call sets a nonce.
package com.braintreepayments.api.paypal;

import android.content.Context;
import java.util.UUID;

public class PayPalClient {

    /** Answer of one payment: the nonce, or null with cancelled true when the buyer did not pay. */
    public interface PayPalTokenizeCallback {
        void onPayPalResult(PayPalAccountNonce nonce, boolean cancelled, Exception error);
    }

    private static PayPalAccountNonce testNonce;

    private final Context context;
    private final String authorization;

    public PayPalClient(Context context, String authorization) {
        if (authorization == null || authorization.isEmpty()) {
            throw new IllegalArgumentException("authorization is empty");
        }
        this.context = context;
        this.authorization = authorization;
    }

    /** For tests only: the nonce the next payments answer with (null: cancelled). */
    public static void setTestNonce(PayPalAccountNonce nonce) {
        testNonce = nonce;
    }

    public String getAuthorization() {
        return authorization;
    }

    /** Device data for risk checks: a fresh correlation id of this install. */
    public String collectDeviceData() {
        return "{\"correlation_id\":\"" + UUID.randomUUID().toString().replace("-", "") + "\"}";
    }

    public void tokenize(PayPalRequest request, PayPalTokenizeCallback callback) {
        PayPalAccountNonce nonce = testNonce;
        callback.onPayPalResult(nonce, nonce == null, null);
    }
}
