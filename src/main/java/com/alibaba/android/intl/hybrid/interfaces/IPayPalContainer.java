package com.alibaba.android.intl.hybrid.interfaces;

import com.braintreepayments.api.paypal.PayPalClient;
import com.braintreepayments.api.paypal.PayPalLauncher;

/**
 * A hybrid page host that keeps the PayPal client and launcher for the paypal module.
 */
public interface IPayPalContainer {
    PayPalLauncher getPayPalLauncher();

    PayPalClient getPayPalClient();

    void setPayPalClient(PayPalClient payPalClient);
}
