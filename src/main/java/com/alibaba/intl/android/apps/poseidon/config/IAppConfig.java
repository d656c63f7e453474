/*
 * Declares the read-only settings that an app variant supplies: its type, keys and ids for several
 * services, a tag and a push flag.
 */
package com.alibaba.intl.android.apps.poseidon.config;

/**
 * APP 相关的配置信息
 *
 */
public interface IAppConfig {
    /**
     * 获取APP类型
     */
    int getAppType();

    /**
     * 获取UC Key
     *
     */
    String getReleaseUCKey();

    /**
     * Hummer Key
     *
     */
    String getReleaseHummerKey();

    /**
     * 获取调试KEY
     *
     */
    String getDebugUCKey();

    String getItraceBizId();

    String getItraceSecret();

    String getItraceId();

    /**
     * APPTag
     *
     */
    String getAppTag();

    /**
     * MTOP AppKey
     *
     */
    String getMtopAppkey();

    /**
     * Tells whether push is enabled. AccioCNConfig returns false and AccioConfig returns true.
     */
    boolean isGmsPushEnabled();
}
