package com.alibaba.intl.android.i18n.country.sdk.pojo;

import java.util.ArrayList;

/**
 * The division list as the gateway returns it: a title for the level and its entries.
 */
public class BottomChooserPojo {

    public String title;
    public ArrayList<Division> list;

    public static class Division {
        public String code;
        public String name;
        public String localLangName;
        public String icon;
        public String phoneCode;
        public boolean gray;
        public String currencyCode;
        public String currencyIcon;
        public String currencyName;
    }
}
