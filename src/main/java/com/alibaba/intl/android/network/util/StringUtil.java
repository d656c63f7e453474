package com.alibaba.intl.android.network.util;

import java.util.regex.Pattern;

/**
 * String checks of the network layer.
 */
public class StringUtil {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");

    /**
     * True for null, "", whitespace only, and the text "null".
     */
    public static boolean isEmptyOrNull(String value) {
        return value == null || value.trim().length() == 0 || "null".equalsIgnoreCase(value.trim());
    }

    public static boolean isEmailFormat(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }
}
