package com.alibaba.android.intl.hybrid.interfaces;

import com.google.android.gms.wallet.PaymentsClient;

/**
 * A hybrid page host that keeps the Google Pay client, the mock flag and the pending payment
 * callback for the googlePay module.
 */
public interface IGooglePayContainer {
    PaymentsClient getGooglePayClient();

    void setGooglePayClient(PaymentsClient paymentsClient);

    void removeGooglePayClient();

    boolean isMockData();

    void setIsMockData(boolean isMockData);

    IGooglePaymentCallback getGooglePaymentCallback();

    void setGooglePaymentCallback(IGooglePaymentCallback googlePaymentCallback);
}
