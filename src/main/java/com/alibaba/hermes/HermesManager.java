package com.alibaba.hermes;

import com.alibaba.hermes.im.util.ImSettingsUtils;

/**
 * The IM module's settings. Nothing in this build changes the chat notification switches, so the
 * config answers them on (their default in the app).
 */
public class HermesManager {

    private static final ImSettingsUtils.ImSettingsConfig DEFAULT_CONFIG = new ImSettingsUtils.ImSettingsConfig() {
        @Override
        public boolean isImNotifyStatus() {
            return true;
        }

        @Override
        public boolean isImSetPcOnlineNotify() {
            return true;
        }
    };

    public static ImSettingsUtils.ImSettingsConfig getImSettingsConfig() {
        return DEFAULT_CONFIG;
    }
}
