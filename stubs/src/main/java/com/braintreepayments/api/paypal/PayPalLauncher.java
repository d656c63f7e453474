// Stand-in for Braintree 5 (not served): com.braintreepayments.api.paypal.PayPalLauncher. There is no
// PayPal browser flow here, so it launches nothing.
package com.braintreepayments.api.paypal;

public class PayPalLauncher {
}
