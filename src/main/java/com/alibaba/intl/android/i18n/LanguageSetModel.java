package com.alibaba.intl.android.i18n;

import java.util.Locale;

/**
 * One app language: its code (e.g. "en"), its display name and its locale, and whether its
 * resources are ready to use.
 */
public class LanguageSetModel {

    private final String language;
    private final String languageName;
    private final Locale locale;
    private boolean ready;

    public LanguageSetModel(String language, String languageName, Locale locale) {
        this.language = language;
        this.languageName = languageName;
        this.locale = locale;
    }

    public String getLanguage() {
        return language;
    }

    public String getLanguageName() {
        return languageName;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
