package com.alibaba.intl.android.i18n.localization.sdk.pojo;

/**
 * A country by code and name.
 */
public class CountryModel {
    public String code;
    public String name;
}
