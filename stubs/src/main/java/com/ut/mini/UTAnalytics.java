// Stand-in for the UT analytics SDK entry point: holds the default tracker and the signed-in user.
package com.ut.mini;

import android.app.Application;

public class UTAnalytics {

    private static final UTAnalytics INSTANCE = new UTAnalytics();

    private final UTTracker defaultTracker = new UTTracker();
    private Application application;
    private IUTApplication utApplication;
    private boolean autoPageTrack = true;

    public static UTAnalytics getInstance() {
        return INSTANCE;
    }

    public UTTracker getDefaultTracker() {
        return defaultTracker;
    }

    public void setAppApplicationInstance(Application application, IUTApplication utApplication) {
        this.application = application;
        this.utApplication = utApplication;
        if (utApplication != null) {
            defaultTracker.setGlobalProperty("_appVersion", utApplication.getUTAppVersion());
            defaultTracker.setGlobalProperty("_channel", utApplication.getUTChannel());
        }
    }

    public void turnOffAutoPageTrack() {
        autoPageTrack = false;
    }

    public boolean isAutoPageTrack() {
        return autoPageTrack;
    }

    public void updateUserAccount(String nick, String userId) {
        updateUserAccount(nick, userId, null);
    }

    public void updateUserAccount(String nick, String userId, String openId) {
        defaultTracker.setGlobalProperty("_userNick", nick);
        defaultTracker.setGlobalProperty("_userId", userId);
    }

    public void userRegister(String nick) {
        defaultTracker.send(new UTHitBuilders.UTCustomHitBuilder("UserRegister").setEventPage("UT").build());
        defaultTracker.setGlobalProperty("_userNick", nick);
    }
}
