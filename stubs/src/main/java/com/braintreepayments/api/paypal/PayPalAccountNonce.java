// Stand-in for Braintree 5 (not served): com.braintreepayments.api.paypal.PayPalAccountNonce.
package com.braintreepayments.api.paypal;

import com.braintreepayments.api.core.PostalAddress;

public class PayPalAccountNonce {
    private final String string;
    private final String email;
    private final String payerId;
    private final PostalAddress billingAddress;

    public PayPalAccountNonce(String string, String email, String payerId, PostalAddress billingAddress) {
        this.string = string;
        this.email = email;
        this.payerId = payerId;
        this.billingAddress = billingAddress;
    }

    public String getString() {
        return string;
    }

    public String getEmail() {
        return email;
    }

    public String getPayerId() {
        return payerId;
    }

    public PostalAddress getBillingAddress() {
        return billingAddress;
    }

    /**
     * Gives the billing address; Braintree's nonce keeps a separate shipping address.
     */
    public PostalAddress getShippingAddress() {
        return billingAddress;
    }

    public String getClientMetadataId() {
        return null;
    }

    /**
     * Fixed null; Braintree fills it from the PayPal account.
     */
    public String getFirstName() {
        return null;
    }

    public String getLastName() {
        return null;
    }

    public String getPhone() {
        return null;
    }

    public Object getCreditFinancing() {
        return null;
    }

    public String getAuthenticateUrl() {
        return null;
    }
}
