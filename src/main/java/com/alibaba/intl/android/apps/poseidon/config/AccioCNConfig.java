/*
 * Supplies one fixed set of app settings through IAppConfig. Each getter returns a constant and
 * keeps no state, so calls can be repeated in any order and from any thread.
 */
package com.alibaba.intl.android.apps.poseidon.config;

/**
 * Accio
 *
 */
public class AccioCNConfig implements IAppConfig {

    @Override
    public int getAppType() {
        // App type 3 is one of only two values that differ from AccioConfig, which returns 2.
        return 3;
    }

    @Override
    public String getReleaseUCKey() {
        return "YOUR_RELEASE_UC_KEY";
    }

    @Override
    public String getReleaseHummerKey() {
        return "YOUR_RELEASE_HUMMER_KEY";
    }

    @Override
    public String getDebugUCKey() {
        return "YOUR_DEBUG_UC_KEY";
    }

    @Override
    public String getItraceBizId() {
        return "YOUR_ITRACE_BIZ_ID";
    }

    @Override
    public String getItraceSecret() {
        return "YOUR_ITRACE_SECRET";
    }

    @Override
    public String getItraceId() {
        return "YOUR_ITRACE_ID";
    }

    @Override
    public String getAppTag() {
        return "Accio";
    }

    @Override
    public String getMtopAppkey() {
        return "YOUR_MTOP_APPKEY";
    }

    @Override
    public boolean isGmsPushEnabled() {
        // Push is reported off here, while AccioConfig reports it on. This is the implementation
        // that AppConfigFactory builds.
        return false;
    }
}
