// Stand-in for the login SDK's DataProvider: the app's settings for the login SDK: the login site,
// the application context and the language the login pages use (the device's unless set).
package com.ali.user.mobile.app.dataprovider;

import android.content.Context;

import java.util.Locale;

public class DataProvider {

    private int site;
    private Context context;
    private Locale currentLanguage;

    /** Whether the login page always opens on the guide (channel choice); no. */
    public boolean forceGuide() {
        return false;
    }

    /** Whether the login page asks the server for the social sign-in order; no, the local order
     * (com.taobao.login4android.constants.LoginStatus) is used. */
    public boolean getAppInfoFromServer() {
        return false;
    }

    /** The app key the login calls are tracked under: the app's package name. */
    public String getAppkey() {
        Context context = DataProviderFactory.getApplicationContext();
        return context == null ? null : context.getPackageName();
    }

    /** The device id (and the SDK's TID) is the UTDID. */
    public String getDeviceId() {
        return com.ta.utdid2.device.UTDevice.getUtdid(DataProviderFactory.getApplicationContext());
    }

    public String getTID() {
        return getDeviceId();
    }

    /** The channel id; there is none here. */
    public String getTTID() {
        return null;
    }

    private final ImageLoader imageLoader = new ImageLoader();

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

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
