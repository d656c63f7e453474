package com.alibaba.intl.android.i18n.language.icu;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.intl.android.i18n.base.LanguageInterface;

import java.util.Locale;

/**
 * The locale that numbers, prices and dates are formatted in: the given language and country, or,
 * where one is null, the app's chosen language and the chosen ship-to country. Worked out again
 * each time the language or the currency changes.
 */
public class BizI18nUtil {

    private static volatile Locale sFormatLocale = Locale.getDefault();

    public static Locale getI18nFormatInfo(Context context, String language, String country) {
        LanguageInterface li = LanguageInterface.getInstance();
        if (TextUtils.isEmpty(language)) {
            language = li.getAppLanguageSettingKey();
        }
        if (TextUtils.isEmpty(country) && context != null) {
            country = li.getSelectedCountryCodeAsync(context);
        }
        Locale locale = TextUtils.isEmpty(language) ? Locale.getDefault()
                : new Locale(li.getISO639NewestLanguage(language), country == null ? "" : country);
        sFormatLocale = locale;
        return locale;
    }
}
