// Stand-in for the login SDK's RegParamVerifyUtil (written from the register form's calls): checks of
// the register form's fields. Each answers null when the value passes, else the failure's tracking code
// and the message to show under the field.
package com.ali.user.mobile.icbu.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

public final class RegParamVerifyUtil {

    private RegParamVerifyUtil() {
    }

    public static Pair<String, String> verifyFirstName(Context context, String firstName) {
        return verifyName("firstName", firstName, "Please enter your first name");
    }

    public static Pair<String, String> verifyLastName(Context context, String lastName) {
        return verifyName("lastName", lastName, "Please enter your last name");
    }

    /** 6 to 20 characters, with letters and digits (or symbols) both present. */
    public static Pair<String, String> verifyPassword(Context context, String password) {
        if (TextUtils.isEmpty(password)) {
            return new Pair<>("password_empty", "Please enter a password");
        }
        if (password.length() < 6 || password.length() > 20) {
            return new Pair<>("password_length", "The password must be 6 to 20 characters long");
        }
        boolean letter = false;
        boolean other = false;
        for (char c : password.toCharArray()) {
            if (Character.isLetter(c)) {
                letter = true;
            } else {
                other = true;
            }
        }
        if (!letter || !other) {
            return new Pair<>("password_simple", "Use letters together with numbers or symbols");
        }
        return null;
    }

    private static Pair<String, String> verifyName(String field, String value, String emptyMessage) {
        if (TextUtils.isEmpty(value)) {
            return new Pair<>(field + "_empty", emptyMessage);
        }
        if (value.length() > 128) {
            return new Pair<>(field + "_length", "The name is too long");
        }
        return null;
    }
}
