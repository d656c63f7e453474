package com.alibaba.intl.android.apps.poseidon.app.sdk.pojo;

/**
 * The country (and with it the currency) recommended for a device country: code, flag icon, name
 * and phone code, as RecommendCurrencyInitTask saves them for the app.
 */
public class RecommendCurrency {

    public String countryCode;
    public String countryIcon;
    public String countryName;
    public String phoneCode;
}
