// Stand-in for Braintree 5 (not served): com.braintreepayments.api.paypal.PayPalVaultRequest.
package com.braintreepayments.api.paypal;

public class PayPalVaultRequest extends PayPalRequest {
    public PayPalVaultRequest(boolean hasUserLocationConsent) {
        super(hasUserLocationConsent);
    }
}
