package com.alibaba.intl.android.i18n;

/**
 * A country the user can choose to ship to: its code, flag icon, name and phone code.
 */
public class CountryChooserItem {
    public String code;
    public String icon;
    public String name;
    public String phoneCode;
    public String localLangName;
}
