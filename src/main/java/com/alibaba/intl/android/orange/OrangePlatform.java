package com.alibaba.intl.android.orange;

import android.content.Context;

import com.taobao.orange.OrangeConfig;
import com.taobao.orange.OrangeConfigListenerV1;

import java.util.Map;

/**
 * The app's entry to remote config: one namespace per call, over OrangeConfig.
 */
public class OrangePlatform {

    /** The Orange server environments the app can run against. */
    public enum ENV {
        ONLINE(0);

        private final int envMode;

        ENV(int envMode) {
            this.envMode = envMode;
        }

        public int getEnvMode() {
            return envMode;
        }
    }

    /** The environment chosen before doInit (an ENV's mode). */
    public static int ORANGE_ENV = ENV.ONLINE.getEnvMode();

    /**
     * Starts remote config for the app version and key on ORANGE_ENV. The Orange client here is a
     * local store with no server, so there is nothing to fetch or start.
     */
    public static void doInit(Context context, String appVersion, String appKey, boolean isMainProcess) {
    }

    public static Map<String, String> getConfigs(String namespace) {
        return OrangeConfig.getInstance().getConfigs(namespace);
    }

    public static void registerListener(String namespace, OrangeConfigListenerV1 listener) {
        OrangeConfig.getInstance().registerListener(new String[]{namespace}, listener);
    }

    public static void unregisterListener(String namespace, OrangeConfigListenerV1 listener) {
        OrangeConfig.getInstance().unregisterListener(new String[]{namespace}, listener);
    }
}
