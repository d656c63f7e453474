package com.alibaba.intl.android.apps.poseidon.app.sdk.pojo;

/**
 * A country as shown in the chosen language: code, flag icon, name and phone code.
 */
public class CountryListModel {

    public String code;
    public String icon;
    public String name;
    public String phoneCode;
}
