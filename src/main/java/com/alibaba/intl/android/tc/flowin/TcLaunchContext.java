package com.alibaba.intl.android.tc.flowin;

import android.text.TextUtils;

/**
 * One launch as the traffic center reports it: how the app was entered (ACTIVATE, LAUNCH, LINK,
 * PUSH), the URL it came in by, and when and how (COLD/HOT) it started.
 */
public class TcLaunchContext implements Cloneable {

    public String flowType;
    public String flowInUrl;
    public String channel;
    public String uuid;
    public String startType;
    public long launchTime;
    public String utSessionId;
    public String utSessionStep;
    public String activity;

    /**
     * A launch pulled up from outside the app: by a link or by a push.
     */
    public boolean isPullUp() {
        return TextUtils.equals("LINK", flowType) || TextUtils.equals("PUSH", flowType);
    }

    @Override
    public TcLaunchContext clone() {
        try {
            return (TcLaunchContext) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "TcLaunchContext{flowType=" + flowType + ", flowInUrl=" + flowInUrl + ", uuid=" + uuid
                + ", startType=" + startType + ", launchTime=" + launchTime + "}";
    }
}
