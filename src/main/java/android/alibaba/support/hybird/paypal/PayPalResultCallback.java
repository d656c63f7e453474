package android.alibaba.support.hybird.paypal;

import com.braintreepayments.api.paypal.PayPalAccountNonce;

/**
 * Answers of the PayPal engine: device data for init, and the outcome of a payment.
 */
public interface PayPalResultCallback {
    void onPayPalSuccess(PayPalAccountNonce payPalAccountNonce, String deviceData);

    void onPayPalFailure(Exception e);

    void onPayPalGetDeviceDataSuccess(String deviceData);

    void onPayPalGetDeviceDataFailure(Exception e);
}
