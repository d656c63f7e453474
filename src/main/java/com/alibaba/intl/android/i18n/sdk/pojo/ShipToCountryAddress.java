package com.alibaba.intl.android.i18n.sdk.pojo;

/**
 * The ship-to country and address the server holds for the user.
 */
public class ShipToCountryAddress {
    public String appCountry;
    public String countryIcon;
    public String countryName;
    public String phoneCode;
    public String appAddressId;
    public String appZipCode;
}
