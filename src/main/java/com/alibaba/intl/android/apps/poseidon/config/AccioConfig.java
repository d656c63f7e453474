/*
 * Provides IAppConfig constants that match AccioCNConfig in every string getter. It differs only
 * in its app type and push flag, and, like that class, it holds no state.
 */
package com.alibaba.intl.android.apps.poseidon.config;

/**
 * Accio
 *
 */
public class AccioConfig implements IAppConfig {
    @Override
    public int getAppType() {
        // Returns 2 where AccioCNConfig returns 3, so callers can tell the two configs apart by
        // this value alone.
        return 2;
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
        // Enables the push channel that AccioCNConfig reports as disabled.
        return true;
    }
}
