package com.alibaba.intl.android.i18n.sdk.pojo;

/**
 * One language the server offers: its code (e.g. "en") and the name shown for it.
 */
public class LanguageSupport {

    public String language;
    public String displayName;

    public String getLanguage() {
        return language;
    }

    public String getDisplayName() {
        return displayName;
    }
}
