// Stand-in for Braintree 5 (not served): com.braintreepayments.api.paypal.PayPalCheckoutRequest.
package com.braintreepayments.api.paypal;

public class PayPalCheckoutRequest extends PayPalRequest {
    private final String amount;
    private String currencyCode;
    private PayPalPaymentIntent intent = PayPalPaymentIntent.AUTHORIZE;
    private PayPalPaymentUserAction userAction = PayPalPaymentUserAction.USER_ACTION_DEFAULT;
    private boolean shouldRequestBillingAgreement;
    private boolean shouldOfferPayLater;

    public PayPalCheckoutRequest(String amount, boolean hasUserLocationConsent) {
        super(hasUserLocationConsent);
        this.amount = amount;
    }

    public String getAmount() {
        return amount;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setIntent(PayPalPaymentIntent intent) {
        this.intent = intent;
    }

    public PayPalPaymentIntent getIntent() {
        return intent;
    }

    public void setUserAction(PayPalPaymentUserAction userAction) {
        this.userAction = userAction;
    }

    public PayPalPaymentUserAction getUserAction() {
        return userAction;
    }

    public void setShouldRequestBillingAgreement(boolean should) {
        shouldRequestBillingAgreement = should;
    }

    public boolean getShouldRequestBillingAgreement() {
        return shouldRequestBillingAgreement;
    }

    public void setShouldOfferPayLater(boolean should) {
        shouldOfferPayLater = should;
    }

    public boolean getShouldOfferPayLater() {
        return shouldOfferPayLater;
    }
}
