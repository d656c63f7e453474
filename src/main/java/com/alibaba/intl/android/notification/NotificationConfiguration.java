/*
 * An immutable set of three alert flags, fixed in the constructor and exposed only through
 * getters, so a configuration never changes after creation.
 */
package com.alibaba.intl.android.notification;

/**
 * Which alerts (sound, vibration, LED) a notification from {@link PushCenter} carries.
 */
public class NotificationConfiguration {

    private boolean needSound;
    private boolean needVibrate;
    private boolean needLedLight;

    /**
     * The arguments run sound, vibrate, LED; swapping two of the booleans still compiles but
     * changes the alerts.
     */
    public NotificationConfiguration(boolean needSound, boolean needVibrate, boolean needLedLight) {
        this.needSound = needSound;
        this.needVibrate = needVibrate;
        this.needLedLight = needLedLight;
    }

    public boolean isNeedSound() {
        return needSound;
    }

    public boolean isNeedVibrate() {
        return needVibrate;
    }

    public boolean isNeedLedLight() {
        return needLedLight;
    }
}
