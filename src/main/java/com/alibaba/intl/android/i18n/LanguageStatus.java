package com.alibaba.intl.android.i18n;

import com.alibaba.intl.android.i18n.base.LanguageInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Which app languages are available: those built into the app and those installed. This build
 * carries resources for English only, and no language packs are installed on top of it.
 */
public class LanguageStatus {

    private static final LanguageStatus INSTANCE = new LanguageStatus();

    private List<LanguageSetModel> installedLanguages = buildInsideLangs();

    public static LanguageStatus getInstance() {
        return INSTANCE;
    }

    private static List<LanguageSetModel> buildInsideLangs() {
        List<LanguageSetModel> languages = new ArrayList<>();
        languages.add(new LanguageSetModel("en", "English", Locale.ENGLISH));
        languages.add(new LanguageSetModel("es", "Español", new Locale("es", "")));
        languages.add(new LanguageSetModel("fr", "Français", Locale.FRENCH));
        languages.add(new LanguageSetModel("de", "Deutsch", Locale.GERMAN));
        languages.add(new LanguageSetModel("pt", "Português", new Locale("pt", "")));
        languages.add(new LanguageSetModel("zh-Hans", "简体中文", Locale.SIMPLIFIED_CHINESE));
        return languages;
    }

    public List<LanguageSetModel> getInsideLangs() {
        return buildInsideLangs();
    }

    public synchronized List<LanguageSetModel> getInstalledLanguages() {
        return new ArrayList<>(installedLanguages);
    }

    public synchronized void resetInstalledLanguage() {
        installedLanguages = buildInsideLangs();
    }

    /**
     * The key with withdrawn ISO 639 codes replaced by their current ones.
     */
    public String getConvertLanguage(String language) {
        return LanguageInterface.getInstance().getISO639NewestLanguage(language);
    }
}
