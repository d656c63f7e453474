package com.alibaba.intl.android.tc.flowin;

/**
 * The attribution flow id of the activation: made on the first start, completed with the source
 * and launch URL the attribution answer names, and the activity the first start showed.
 */
public class ActivateAfId {

    private static ActivateAfId sInstance;

    public String uuid;
    public long activateTime;
    public String source;
    public String extra;
    public String activity;

    public static synchronized ActivateAfId getInstance() {
        if (sInstance == null) {
            sInstance = new ActivateAfId();
        }
        return sInstance;
    }
}
