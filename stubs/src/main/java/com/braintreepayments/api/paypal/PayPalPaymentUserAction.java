// Stand-in for Braintree 5 (not served): com.braintreepayments.api.paypal.PayPalPaymentUserAction.
package com.braintreepayments.api.paypal;

public enum PayPalPaymentUserAction {
    USER_ACTION_DEFAULT, USER_ACTION_COMMIT
}
