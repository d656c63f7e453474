// Stand-in for Braintree 5 (not served): com.braintreepayments.api.paypal.PayPalPaymentIntent.
package com.braintreepayments.api.paypal;

public enum PayPalPaymentIntent {
    ORDER, SALE, AUTHORIZE;

    /** The intent named by a string in any case, or null for an unknown name. */
    public static PayPalPaymentIntent fromString(String value) {
        for (PayPalPaymentIntent intent : values()) {
            if (intent.name().equalsIgnoreCase(value)) {
                return intent;
            }
        }
        return null;
    }
}
