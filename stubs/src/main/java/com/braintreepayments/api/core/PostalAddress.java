// Stand-in for Braintree 5 (not served): com.braintreepayments.api.core.PostalAddress.
package com.braintreepayments.api.core;

/**
 * Keeps only the country; Braintree's also keeps street fields.
 */
public class PostalAddress {
    private final String countryCodeAlpha2;

    public PostalAddress(String countryCodeAlpha2) {
        this.countryCodeAlpha2 = countryCodeAlpha2;
    }

    public String getCountryCodeAlpha2() {
        return countryCodeAlpha2;
    }

    @Override
    public String toString() {
        return "PostalAddress{countryCodeAlpha2='" + countryCodeAlpha2 + "'}";
    }
}
