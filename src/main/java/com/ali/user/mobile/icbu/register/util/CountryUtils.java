/*
 * Builds a flag image URL from a base URL and a country code, falling back to the default base
 * when none is given.
 */
package com.ali.user.mobile.icbu.register.util;

import android.text.TextUtils;

import java.util.Locale;

public class CountryUtils {
    public static final String DEFAULT_COUNTRY_FLAG_URL = "https://u.alicdn.com/mobile/g/common/flags/1.0.0/assets/";

    /**
     * 获取国家国旗icon CDN地址
     */
    public static String getCountryFlagUrl(String baseUrl, String countryCode) {
        baseUrl = TextUtils.isEmpty(baseUrl) ? DEFAULT_COUNTRY_FLAG_URL : baseUrl;
        if (TextUtils.isEmpty(countryCode)) {
            return null;
        }
        // For example "US" becomes the base followed by "us.png", so the base must already end
        // with a path separator.
        return baseUrl + countryCode.toLowerCase(Locale.ENGLISH) + ".png";
    }
}
