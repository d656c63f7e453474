// Stand-in for the login SDK's DataProvider: the app's settings for the login SDK: the login site,
// the application context and the language the login pages use (the device's unless set).
package com.ali.user.mobile.app.dataprovider;

import android.content.Context;

import java.util.Locale;

public class DataProvider {

    private int site;
    private Context context;
    private Locale currentLanguage;

    public int getSite() {
        return site;
    }

    public void setSite(int site) {
        this.site = site;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    public Locale getCurrentLanguage() {
        return currentLanguage != null ? currentLanguage : Locale.getDefault();
    }

    public void setCurrentLanguage(Locale locale) {
        currentLanguage = locale;
    }
}
