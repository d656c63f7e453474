/*
 * Holds the app's chosen language code and its display name. Each value is cached in a static
 * field after its first read from shared preferences. Reads need a context, taken from setContext
 * or else from the SourcingBase application context, and return null when there is none.
 */
package com.alibaba.intl.android.i18n.language;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.android.sourcingbase.SourcingBase;

import unnamed.PreferenceHelper;

public class LanguageSettingManager {
    public static Context mContext;
    static String sAppLanguageSetting;
    static String sAppLanguageDisplayNameSetting;

    public static String getAppLanguageDisplayNameSetting(){
        Context ctx = getContext();
        if (ctx == null) {
            return null;
        }
        // A null cache means the value has not been loaded yet. If the preference read returns
        // null, the next call reads it again.
        if (sAppLanguageDisplayNameSetting == null) {
            sAppLanguageDisplayNameSetting = PreferenceHelper.getString2(ctx, "_sp_key_app_language_display_name_setting");
        }
        return sAppLanguageDisplayNameSetting;
    }
    
    public static String getAppLanguageSetting(){
        Context ctx = getContext();
        if (ctx == null) {
            return null;
        }

        if (sAppLanguageSetting == null) {
            sAppLanguageSetting = PreferenceHelper.getString2(ctx, "_sp_key_app_language_setting");
        }
        return sAppLanguageSetting;
    }
    
    public static Context getContext(){
        if (mContext == null) {
            return SourcingBase.getInstance().getApplicationContext();
        }

        return mContext;
    }


    /**
     * 应用语言保存
     * @param language  语言英文名字，zh-hans
     * @param languageName 语言显示名称，中文简体
     */
    public static void saveLanguageSetting(String language, String languageName){
        // Save language.
        String oldSetting = sAppLanguageSetting;
        String oldDisplayName = sAppLanguageDisplayNameSetting;
        sAppLanguageSetting = language;
        sAppLanguageDisplayNameSetting = languageName;

        // The check uses the caches, not the stored preferences. If nothing has been loaded or
        // saved yet, the old values are null and the pair is written even when it matches what is
        // stored.
        if (oldSetting != null && oldDisplayName != null
                && oldSetting.equals(language)
                && oldDisplayName.equals(sAppLanguageDisplayNameSetting)) {
            // Value does not change. No need to write it again.
            return;
        }

        SharedPreferences.Editor editor = PreferenceHelper.getEditor(getContext());
        editor.putString("_sp_key_app_language_setting", language);
        editor.putString("_sp_key_app_language_display_name_setting", languageName);
        
        // apply writes in the background. Reads in this process see the new values at once because
        // the caches were set above.
        editor.apply();
    }


    public static void setContext(Context context) {
        mContext = context;
    }
}
