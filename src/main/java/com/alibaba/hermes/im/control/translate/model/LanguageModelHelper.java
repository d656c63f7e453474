package com.alibaba.hermes.im.control.translate.model;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Builds LanguageModels from codes; names are shown in the app's current language.
 */
public class LanguageModelHelper {

    public static LanguageModel newLanguageModel(Context context, String languageCode) {
        if (TextUtils.isEmpty(languageCode)) {
            return new LanguageModel(languageCode, "");
        }
        Locale display = context.getResources().getConfiguration().getLocales().get(0);
        String name = Locale.forLanguageTag(languageCode.replace('_', '-')).getDisplayName(display);
        return new LanguageModel(languageCode, TextUtils.isEmpty(name) ? languageCode : name);
    }

    /** Received messages are translated into the app's language unless the user chose another. */
    public static LanguageModel defaultReceiveTo(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return newLanguageModel(context, locale.getLanguage());
    }

    /**
     * The user languages for which the chat suggests input translation (remote config, comma
     * separated codes; none until set).
     */
    public static java.util.Set<String> getSupportLangKeySet() {
        String value = com.taobao.orange.OrangeConfig.getInstance().getConfig("imChatConfigs", "inputTranslateSupportLangs", "");
        java.util.Set<String> keys = new java.util.HashSet<>();
        for (String key : value.split(",")) {
            if (!TextUtils.isEmpty(key.trim())) {
                keys.add(key.trim().toLowerCase(Locale.US));
            }
        }
        return keys;
    }
}
