package com.alibaba.intl.android.network.util;

import android.content.Context;

import java.util.Locale;

/**
 * Device facts for request parameters.
 */
public class AndroidUtil {

    /**
     * The country of the context's current locale, or "" when it has none.
     */
    public static String getLocaleCountryInfo(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale == null ? "" : locale.getCountry();
    }
}
