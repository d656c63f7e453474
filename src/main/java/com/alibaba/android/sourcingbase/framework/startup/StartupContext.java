package com.alibaba.android.sourcingbase.framework.startup;

/**
 * How this process was started: for an activity or not, and the launch type the first page
 * recorded (null until one did).
 */
public class StartupContext {
    public final String referrer;
    public final boolean fromActivity;

    public StartupContext(String referrer, boolean fromActivity) {
        this.referrer = referrer;
        this.fromActivity = fromActivity;
    }
}
