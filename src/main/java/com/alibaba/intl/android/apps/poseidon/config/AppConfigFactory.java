/*
 * Builds one process-wide IAppConfig on first use, with double-checked locking. The field is
 * volatile, so other threads see a fully built instance once it is set.
 */
package com.alibaba.intl.android.apps.poseidon.config;

public class AppConfigFactory {

    private static volatile IAppConfig sConfig;

    private static IAppConfig createConfig() {
        return new AccioCNConfig();
    }

    public static IAppConfig getConfig() {
        if (null == sConfig) {
            synchronized (AppConfigFactory.class) {
                // This second check stops two threads that both saw null from each creating an
                // instance.
                if (null == sConfig) {
                    sConfig = createConfig();
                }
            }
        }
        return sConfig;
    }
}
