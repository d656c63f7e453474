package com.alibaba.intl.android.i18n.base;

/**
 * Told when the user picks another app language, with the new language's code.
 */
public interface LanguageChangedListener {
    void onLanguageChanged(String newLanguageCode);
}
