package com.alibaba.intl.android.i18n.base;

import android.content.Context;
import android.content.res.Resources;

import com.alibaba.android.sourcingbase.interfaces.BaseInterface;
import com.alibaba.intl.android.i18n.LanguageSetModel;
import com.alibaba.intl.android.i18n.language.LanguageEnum;
import com.alibaba.intl.android.i18n.language.LanguageSettingManager;
import com.alibaba.intl.android.i18n.language.LanguageSettingUtil;
import com.alibaba.intl.android.i18n.language.cache.InternalCountryCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.LocaleUtil;

/**
 * The app's language service. The implementation is looked up through the interface factory;
 * until one is registered, a plain one with the shared behaviour below is handed out.
 */
public abstract class LanguageInterface extends BaseInterface {

    private static final LanguageInterface PLAIN = new LanguageInterface() {
    };

    private static final List<LanguageChangedListener> sListeners = new CopyOnWriteArrayList<>();

    public static LanguageInterface getInstance() {
        LanguageInterface instance = BaseInterface.getInterfaceInstance(LanguageInterface.class);
        return instance != null ? instance : PLAIN;
    }

    /**
     * Maps the withdrawn ISO 639 codes to their current ones ("iw" to "he", "in" to "id", "ji" to
     * "yi"), also as the language part of a tag such as "in_ID"; other values come back unchanged.
     */
    public String getISO639NewestLanguage(String language) {
        if (language == null || language.length() < 2) {
            return language;
        }
        String code = language.substring(0, 2);
        String rest = language.substring(2);
        if (!rest.isEmpty() && rest.charAt(0) != '_' && rest.charAt(0) != '-') {
            return language;
        }
        switch (code) {
            case "iw":
                return "he" + rest;
            case "in":
                return "id" + rest;
            case "ji":
                return "yi" + rest;
            default:
                return language;
        }
    }

    /**
     * The code of the language chosen for the app, e.g. "en"; null before one is chosen.
     */
    public String getAppLanguageSettingKey() {
        return LanguageSettingManager.getAppLanguageSetting();
    }

    /**
     * The chosen ship-to country code without reading storage on this thread; "" until loaded.
     */
    public String getSelectedCountryCode(Context context) {
        return getSelectedCountryCodeAsync(context);
    }

    /** The country the user picked (code and its name in the current language), or null when none is set. */
    public com.alibaba.intl.android.i18n.CountryChooserItem getSelectedCountryModel(Context context) {
        String code = getSelectedCountryCode(context);
        if (code == null || code.isEmpty()) {
            return null;
        }
        com.alibaba.intl.android.i18n.CountryChooserItem item = new com.alibaba.intl.android.i18n.CountryChooserItem();
        item.code = code;
        item.name = new Locale("", code).getDisplayCountry();
        return item;
    }

    /**
     * The text written in Latin letters without accents (ICU's Any-Latin; Latin-ASCII, e.g. "José" to
     * "Jose"); the accents alone are dropped where ICU's transliterator is not there.
     */
    public String getIcu4jTransString(String text) {
        if (text == null) {
            return null;
        }
        try {
            return android.icu.text.Transliterator.getInstance("Any-Latin; Latin-ASCII").transliterate(text);
        } catch (Throwable e) {
            return java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        }
    }

    public String getSelectedCountryCodeAsync(Context context) {
        return InternalCountryCache.getSelectedCountryCodeAsync(context);
    }

    /**
     * Decides which languages the app offers.
     */
    public interface LanguageFilter {
        boolean support(LanguageSetModel language);
    }

    /**
     * The language chosen for the app, or the default (English) before one is chosen.
     */
    public LanguageSetModel getAppLanguageSetting() {
        return LanguageSettingUtil.getAppLanguageSetting();
    }

    /**
     * The best localized date-time pattern for the skeleton (e.g. "yMMMd") in the app's language,
     * handed to the callback; an empty skeleton gives an empty pattern.
     */
    public void getBestDateTimeFormat(Context context, String skeleton, IWXNetwork callback) {
        String pattern = "";
        if (skeleton != null && !skeleton.isEmpty()) {
            LanguageSetModel language = getAppLanguageSetting();
            Locale locale = language != null && language.getLocale() != null ? language.getLocale() : Locale.getDefault();
            pattern = android.text.format.DateFormat.getBestDateTimePattern(locale, skeleton);
        }
        if (callback != null) {
            callback.onCallback(pattern);
        }
    }

    /**
     * The device's own locale, whatever the app's language is.
     */
    public Locale getSystemLocale() {
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    public String getSystemLanguage() {
        Locale locale = getSystemLocale();
        return locale == null ? null : locale.getLanguage();
    }

    /**
     * Whether the server supports the locale's language; a null locale counts as supported.
     */
    public boolean ifLanguageCanBeServerSupport(Locale locale, Context context) {
        return LanguageSettingUtil.ifLanguageCanBeServerSupport(locale, context);
    }

    /**
     * Saves the language as the app's choice and applies it to the context's resources; source
     * names the caller.
     */
    public void setAppLanguage(Context context, LanguageSetModel language, String source) {
        LanguageSettingUtil.saveAppLanguageSetting(language);
        LocaleUtil.updateConfiguration2(context);
        if (language != null) {
            for (LanguageChangedListener listener : sListeners) {
                listener.onLanguageChanged(language.getLanguage());
            }
        }
    }

    /** The language of the given code among those the app offers, or null. */
    public LanguageSetModel getLangModelByName(String name) {
        return LanguageEnum.getInstance().getLangModelByName(name);
    }

    public LanguageSetModel getLangModelDefault() {
        return LanguageEnum.getInstance().getLangModelDefault();
    }

    /** Every language the app offers, as a new list. */
    public ArrayList<LanguageSetModel> getSupportLanguage() {
        return LanguageEnum.getInstance().getSupportLanguage();
    }

    public void setAppLanguage(Context context, LanguageSetModel language) {
        setAppLanguage(context, language, null);
    }

    /** The listener is told of each language the app is set to from now on. */
    public void registerListener(LanguageChangedListener listener) {
        if (listener != null && !sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    /** The listener is told of no further language changes. */
    public void unregisterListener(LanguageChangedListener listener) {
        if (listener != null) {
            sListeners.remove(listener);
        }
    }
}
