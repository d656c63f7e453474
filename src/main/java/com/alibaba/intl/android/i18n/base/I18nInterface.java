package com.alibaba.intl.android.i18n.base;

import android.content.Context;

import com.alibaba.intl.android.i18n.language.cache.InternalCountryCache;

/** The I18n settings the address form reads: the ship-to zip code the member chose. */
public class I18nInterface {

    private static final I18nInterface INSTANCE = new I18nInterface();

    public static I18nInterface getInstance() {
        return INSTANCE;
    }

    /** The zip code saved with the ship-to country, or null. */
    public String getZipCode(Context context) {
        return context == null ? null : InternalCountryCache.getSelectedZipCode(context);
    }
}
