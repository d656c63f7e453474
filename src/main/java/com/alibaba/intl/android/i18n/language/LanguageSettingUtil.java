/*
 * Translates between Android locales and the app's language models, and tracks the system language
 * last seen. Chinese locales are renamed to the app codes "zh-Hans" and "zh_tw" before lookup in
 * LanguageEnum. When SdkVersion allows it, the code is then mapped through LanguageStatus's
 * conversion. Codes that are not found fall back to the English model. The app language is read
 * and saved through LanguageSettingManager, and the last system language is cached in a static
 * field backed by a preference.
 */
package com.alibaba.intl.android.i18n.language;

import android.alibaba.track.base.BusinessTrackInterface;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.i18n.LanguageSetModel;
import com.alibaba.intl.android.i18n.LanguageStatus;

import java.util.Locale;

import unnamed.PreferenceHelper;
import unnamed.SdkVersion;

public class LanguageSettingUtil {
    
    private static String sCurrentSysLanguage;

    
    public static LanguageSetModel getAppLanguageSetting() {
        String language = LanguageSettingManager.getAppLanguageSetting();
        // An empty or null saved code falls back to the English model from LanguageEnum.
        if(TextUtils.isEmpty(language)){
            return LanguageEnum.getInstance().getLangModelDefault();
        }
        String languageName = LanguageSettingManager.getAppLanguageDisplayNameSetting();
        if(TextUtils.isEmpty(languageName)){
            languageName = "";
        }
        // Only the two Chinese codes get a locale with a region. For example, "fr" gives a locale
        // with language "fr" and no country.
        Locale locale = new Locale(language, "");
        if("zh-Hans".equals(language)){
            locale = Locale.SIMPLIFIED_CHINESE;
        }else if("zh_tw".equalsIgnoreCase(language)){
            locale = Locale.TRADITIONAL_CHINESE;
        }
        return new LanguageSetModel(language, languageName, locale);
    }

    private static String getCorrectLang(Locale locale) {
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // The region decides the result: zh_CN becomes "zh-Hans" and zh_TW becomes "zh_tw", while
        // zh_HK matches neither and stays "zh".
        if(Locale.SIMPLIFIED_CHINESE.getLanguage().equals(language) && Locale.SIMPLIFIED_CHINESE.getCountry().equals(country)){
            //简体中文
            language = "zh-Hans";
        }else if(Locale.TRADITIONAL_CHINESE.getLanguage().equalsIgnoreCase(language) && Locale.TRADITIONAL_CHINESE.getCountry().equalsIgnoreCase(country)){
            //繁体中文
            language = "zh_tw";
        }
        
        if(SdkVersion.isConvertEnabled() && SdkVersion.isConvertSupported()){
            language = LanguageStatus.getInstance().getConvertLanguage(language);
        }
        
        return language;
    }
    
    private static String getLangCode(Locale locale){
        String lang = locale.getLanguage();
        // Chinese keeps its region and other languages drop it. For example, zh_CN gives "zh_CN"
        // but fr_FR gives "fr", so only a change of Chinese region counts as a system language
        // change.
        if(Locale.CHINESE.getLanguage().equalsIgnoreCase(lang)){
            return locale.toString();
        }
        
        return lang;
    }

    public static LanguageSetModel getLanguageEnumBySysLocale(Locale locale) {
        // 如果system locale为空，兼容英文
        if(locale == null || TextUtils.isEmpty(locale.getLanguage())){
            return LanguageEnum.getInstance().getLangModelDefault();
        }
        
        
        LanguageSetModel model = LanguageEnum.getInstance().getLangModelByName(getCorrectLang(locale));
        if(model != null){//如果支持该语言，则当前语言为model
            return model;
        } else {
            return LanguageEnum.getInstance().getLangModelDefault();
        }
    }

    public static boolean ifAppLanguageSetting(LanguageSetModel sysLang) {
        if(sysLang == null){
            return false;
        }
        
        String ln = LanguageSettingManager.getAppLanguageSetting();
        // The result is true only when the codes match exactly, including case. When no code has
        // been saved, the result is false.
        if(sysLang.getLanguage().equals(ln)){
            return true;
        }else{
            return false;
        }
    }
    
    public static boolean ifLanguageCanBeServerSupport(Locale locale,Context context) {
        // A null locale counts as supported here, while the String overload returns false for
        // null.
        if(null == locale){
            return true;
        }
        return ifLanguageCanBeServerSupport(locale.getLanguage(),context);
    }
    
    public static boolean ifLanguageCanBeSet(Locale locale){
        if(locale == null){
            return false;
        }
        
        String language = locale.getLanguage();
        if(TextUtils.isEmpty(language)){
            return false;
        }
        
        LanguageSetModel model = LanguageEnum.getInstance().getLangModelByName(getCorrectLang(locale));
        
        if(model != null){
            return true;
        }else{
            return false;
        }
    }
    
    public static boolean ifSysLanguageChanged(Locale locale){
        if(locale == null || TextUtils.isEmpty(locale.getLanguage())){
            return false;
        }
        
        // The preference is read only while the cache is empty. After the first load or save,
        // later calls compare against memory.
        if(TextUtils.isEmpty(sCurrentSysLanguage)){
            sCurrentSysLanguage = 
                    PreferenceHelper.getString2(SourcingBase.getInstance().getApplicationContext(), "_sp_key_sys_language_setting");
        }
        
        String lang = sCurrentSysLanguage;
        // When nothing is stored yet, the current locale is saved and reported as a change.
        if(TextUtils.isEmpty(lang)){//如果没有获取语言，则保存当前语言退出
            saveCurrentSysLanguage(locale);
            return true;
        }else if(lang.equalsIgnoreCase(getLangCode(locale))){
            return false;
        }else{//如果和保存的不一样，则得到现在的值，并退出
            saveCurrentSysLanguage(locale);
            return true;
        }
    }

    /**
     * The tracking extra is set before the manager saves, and it is set even when the saved pair
     * has not changed.
     */
    public static void saveAppLanguageSetting(LanguageSetModel model) {
        if(model == null){
            return;
        }
        //标记语言
        setGlobalExtraLanguage(model.getLanguage());
        
        LanguageSettingManager.saveLanguageSetting(model.getLanguage(), model.getLanguageName());
    }
    
    public static void saveCurrentSysLanguage(Locale locale){
        sCurrentSysLanguage = getLangCode(locale);
        PreferenceHelper.putString(SourcingBase.getInstance().getApplicationContext(),
                "_sp_key_sys_language_setting", sCurrentSysLanguage);
    }
    
    public static void setGlobalExtraLanguage(String language){
        try{
            // Any Throwable from the tracking interface is caught here, so it cannot stop the
            // language from being saved.
            BusinessTrackInterface.getInstance().setGlobalExtra("app_language", language);

        }catch(Throwable throwable){
            
        }
    }
    
    
    public static boolean ifLanguageCanBeServerSupport(String inputLanguage,Context context) {
        if(null == inputLanguage){
            return false;
        }
        
        if(TextUtils.equals(inputLanguage, "en")){
            return true;
        }

        String language = inputLanguage;
        // A bare "zh" is treated as Simplified Chinese, because a plain code has no region to tell
        // the two Chinese forms apart.
        if(inputLanguage.equalsIgnoreCase("zh")) {
            language = "zh-Hans";
        }
        LanguageSetModel model = LanguageEnum.getInstance().getLangModelByName(getCorrectLang(language));
        if(model != null){
            return true;
        }else{
            return false;
        }
    }
    
    // 将中文语言码转为应用内的语言名，并按需取对应的转换语言
    private static String getCorrectLang(String language) {
        if(Locale.SIMPLIFIED_CHINESE.getLanguage().equals(language)){
            //简体中文
            language = "zh-Hans";
        }else if(Locale.TRADITIONAL_CHINESE.getLanguage().equalsIgnoreCase(language)){
            //繁体中文
            language = "zh_tw";
        }
        
        // When both SdkVersion checks pass, conversion applies to every code, not only the Chinese
        // ones.
        if(SdkVersion.isConvertEnabled() && SdkVersion.isConvertSupported()){
            language = LanguageStatus.getInstance().getConvertLanguage(language);
        }
        
        return language;
    }
}
