// Stand-in for Braintree 5 (not served): com.braintreepayments.api.paypal.PayPalRequest.
package com.braintreepayments.api.paypal;

public abstract class PayPalRequest {
    private final boolean hasUserLocationConsent;
    private boolean shippingAddressRequired;
    private boolean shippingAddressEditable;
    private String localeCode;
    private String displayName;
    private String billingAgreementDescription;

    protected PayPalRequest(boolean hasUserLocationConsent) {
        this.hasUserLocationConsent = hasUserLocationConsent;
    }

    public boolean getHasUserLocationConsent() {
        return hasUserLocationConsent;
    }

    public void setShippingAddressRequired(boolean required) {
        shippingAddressRequired = required;
    }

    public boolean isShippingAddressRequired() {
        return shippingAddressRequired;
    }

    public void setShippingAddressEditable(boolean editable) {
        shippingAddressEditable = editable;
    }

    public boolean isShippingAddressEditable() {
        return shippingAddressEditable;
    }

    public void setLocaleCode(String localeCode) {
        this.localeCode = localeCode;
    }

    public String getLocaleCode() {
        return localeCode;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setBillingAgreementDescription(String description) {
        billingAgreementDescription = description;
    }

    public String getBillingAgreementDescription() {
        return billingAgreementDescription;
    }
}
