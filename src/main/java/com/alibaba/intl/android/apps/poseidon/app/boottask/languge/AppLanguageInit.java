package com.alibaba.intl.android.apps.poseidon.app.boottask.languge;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.intl.android.apps.poseidon.config.AppConfigFactory;
import com.alibaba.intl.android.i18n.LanguageSetModel;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.alibaba.intl.android.i18n.language.LanguageEnum;
import com.alibaba.intl.android.i18n.language.LanguageSettingUtil;

/**
 * The app's languages at start: which ones it offers, and the first one it takes.
 */
public class AppLanguageInit {

    /** App type of the CN build (AccioCNConfig). */
    private static final int APP_TYPE_CN = 3;

    /**
     * The CN build offers Simplified Chinese and English; other builds every language they carry.
     */
    public static void initSupportLanguage() {
        if (AppConfigFactory.getConfig().getAppType() != APP_TYPE_CN) {
            return;
        }
        LanguageEnum.getInstance().setFilter(new LanguageInterface.LanguageFilter() {
            @Override
            public boolean support(LanguageSetModel language) {
                return "zh-Hans".equals(language.getLanguage()) || "en".equals(language.getLanguage());
            }
        });
    }

    /**
     * Before the user chooses one, the app takes the device's language when it offers it, else
     * English.
     */
    public static void initDefaultLanguage(Context context) {
        LanguageInterface languageInterface = LanguageInterface.getInstance();
        if (!TextUtils.isEmpty(languageInterface.getAppLanguageSettingKey())) {
            return;
        }
        LanguageSetModel language =
                LanguageSettingUtil.getLanguageEnumBySysLocale(languageInterface.getSystemLocale());
        if (language != null) {
            languageInterface.setAppLanguage(context, language, "default");
        }
    }
}
