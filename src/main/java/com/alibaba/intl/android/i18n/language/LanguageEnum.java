/*
 * Keeps two in-memory maps keyed by language code. One holds the languages the app offers, built
 * from LanguageStatus's inside languages through an optional filter. The other holds the languages
 * whose packs are installed. Both always hold English under "en". The constructor fills both maps,
 * setFilter rebuilds only the offered map and resetInstalledLanguages rebuilds only the installed
 * map, so each lookup sees the state from the last rebuild.
 */
package com.alibaba.intl.android.i18n.language;

import com.alibaba.intl.android.i18n.LanguageSetModel;
import com.alibaba.intl.android.i18n.LanguageStatus;
import com.alibaba.intl.android.i18n.base.LanguageInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class LanguageEnum {
    
    public final static String DEFAULT_LANGUAGE_KEY= "en";
    
    private static LanguageEnum instance = null;
    
    public static LanguageEnum getInstance(){
        if (instance == null) {
            instance = new LanguageEnum();
        }

        return instance;
    }
    
    HashMap<String,LanguageSetModel> supportLanguages = new HashMap<String, LanguageSetModel>();
    //已经安装语言包的缓存对象，主要是为了判断要设置语言是否安装了
    HashMap<String,LanguageSetModel> installedLanguages = new HashMap<String, LanguageSetModel>();
    
    private LanguageInterface.LanguageFilter filter;

    private void init() {
        supportLanguages.clear();

        // English is added before the filter runs, so it stays offered whatever the filter
        // rejects. An inside language with the key "en" would replace this entry.
        supportLanguages.put("en", new LanguageSetModel("en", "English", Locale.ENGLISH));

         for (LanguageSetModel bean : LanguageStatus.getInstance().getInsideLangs()) {
            if(filter != null && !filter.support(bean)){
                continue;
            }
            supportLanguages.put(bean.getLanguage(), bean);
        }
    }
    
    public LanguageEnum(){
        init();

        installedLanguages.put("en", new LanguageSetModel("en", "English", Locale.ENGLISH));
        for (LanguageSetModel bean : LanguageStatus.getInstance().getInstalledLanguages()) {
            installedLanguages.put(bean.getLanguage(), bean);
        }
    }
    
    public LanguageSetModel getLangModelByName(String name){
        return supportLanguages.get(name);
    }

    public LanguageSetModel getLangModelDefault(){
        return supportLanguages.get(DEFAULT_LANGUAGE_KEY);
    }
    
    public ArrayList<LanguageSetModel> getSupportLanguage(){
        ArrayList<LanguageSetModel> supportLangs = new ArrayList<LanguageSetModel>();
        for (HashMap.Entry<String,LanguageSetModel> entry : supportLanguages.entrySet()) {
            // Inserting each value at index 0 gives the reverse of the HashMap's iteration order,
            // and that order is not defined.
            supportLangs.add(0, entry.getValue());
        }
        return supportLangs;
    }

    /**
     * 判断一个语言是否是已经安装的
     * @param model
     * @return
     */
    public boolean isInstalled(LanguageSetModel model){
        // Only the language code is compared, so a model with a different name or locale but the
        // same code counts as installed.
        if(installedLanguages.containsKey(model.getLanguage())){
            return true;
        }
        return false;
    }

    /**
     * 重置已经安装langpack安装的语言
     */
    public void resetInstalledLanguages(){
        LanguageStatus.getInstance().resetInstalledLanguage();
        installedLanguages.clear();
        // English is put back after the clear, so it counts as installed even if LanguageStatus
        // reports no languages.
        installedLanguages.put("en", new LanguageSetModel("en", "English", Locale.ENGLISH));
        for (LanguageSetModel bean : LanguageStatus.getInstance().getInstalledLanguages()) {
            installedLanguages.put(bean.getLanguage(), bean);
        }
    }

    public void setFilter(LanguageInterface.LanguageFilter filter){
        this.filter = filter;
        init();
    }
}
