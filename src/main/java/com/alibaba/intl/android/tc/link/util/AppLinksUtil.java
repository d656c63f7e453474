package com.alibaba.intl.android.tc.link.util;

import android.alibaba.support.lifecycle.ActivityTraceHelper;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.intl.android.i18n.LanguageSetModel;
import com.alibaba.intl.android.i18n.base.LanguageInterface;

import java.util.Locale;

/**
 * Helpers for opening an app link: whether the home page is already open, and switching the app
 * to the language a link names.
 */
public class AppLinksUtil {

    public static boolean isHomeExist() {
        return ActivityTraceHelper.getInstance().isHomeExists();
    }

    /**
     * A link naming a language ("language" parameter) other than the app's switches the app to it.
     *
     * @return true when the language was switched (the home page then has to be built again)
     */
    public static boolean switchLanguage(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String language;
        try {
            Uri uri = Uri.parse(url);
            language = uri.isHierarchical() ? uri.getQueryParameter("language") : null;
        } catch (Exception e) {
            return false;
        }
        if (TextUtils.isEmpty(language)) {
            return false;
        }
        LanguageInterface languageInterface = LanguageInterface.getInstance();
        if (language.equalsIgnoreCase(languageInterface.getAppLanguageSettingKey())) {
            return false;
        }
        languageInterface.setAppLanguage(context,
                new LanguageSetModel(language, language, Locale.forLanguageTag(language.replace('_', '-'))), "appLinks");
        return true;
    }
}
