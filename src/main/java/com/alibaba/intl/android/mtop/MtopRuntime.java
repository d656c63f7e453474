/*
 * Collects environment codes, host names and per-app runtime settings for mtop calls. A static
 * block chooses the online and preview host names once, when the class is loaded, from the app
 * type that the SourcingBase runtime context reports. getEnvByHost maps a host name back to an
 * environment code, and the instance fields hold switches such as logging, app version and app key
 * indexes.
 */
package com.alibaba.intl.android.mtop;

import com.alibaba.android.sourcingbase.SourcingBase;

public class MtopRuntime {

    /**
     * 应用所在的环境, 默认为正式环境
     */
    public int envMode = ENV_ONLINE;
    public static final int ENV_ONLINE = 0;
    public static final int ENV_PRE = 1;
    public static final int ENV_TEST = 2;

    public static final String HOST_ONLINE_TRADE = "trade-acs.m.alibaba.com";
    public static final String HOST_DAILY = "acs-waptest.alibaba.net";

    /**
     * 测试环境中针对各站点的host
     * */
    // 美洲
    public static final int ENV_PRE_US = 5;
    @Deprecated
    public static final String AMERICA_HOST_PREVIEW = "use-pre-acs.m.alibaba.com";
    public static final String ICBU_PREVIEW_HOST_USE = "use-pre-acs.m.alibaba.com";
    public static final String ICBU_PREVIEW_HOST_SG = "sg-pre-acs.m.alibaba.com";
    public static final String ICBU_PREVIEW_HOST_DE = "de-pre-acs.m.alibaba.com";
    public static final String NEW_ICBU_PREVIEW_HOST_SG = "sg-new-pre-acs.m.alibaba.com";

    public static final int ENV_TEST_SANDBOX = 3;

    /**
     * Not final: assigned once by the static block below, according to the app type.
     */
    public static String HOST_ONLINE;
    @Deprecated
    public static String HOST_PREVIEW;

    public static String ICBU_PREVIEW_HOST_DEFAULT;

    static {
        // Runs once at class initialization, so the runtime context must already be available
        // then. The first matching app check wins, and any other app gets the last branch's hosts.
        if(SourcingBase.getInstance().getRuntimeContext().isAccioCnApp()){
            HOST_ONLINE = "acs.m.accio-ai.com";
            HOST_PREVIEW = "pre-acs.m.accio-ai.com";
            ICBU_PREVIEW_HOST_DEFAULT = "pre-acs.m.accio-ai.com";
        }else if(SourcingBase.getInstance().getRuntimeContext().isAccioApp()){
            HOST_ONLINE = "acs.m.galnetra.com";
            HOST_PREVIEW = "pre-acs.m.galnetra.com";
            ICBU_PREVIEW_HOST_DEFAULT = "pre-acs.m.galnetra.com";
        }else {
            HOST_ONLINE = "acs.m.alibaba.com";
            HOST_PREVIEW = "pre-acs-cn.m.alibaba.com";
            ICBU_PREVIEW_HOST_DEFAULT = "pre-acs-cn.m.alibaba.com";
        }
    }


    public static final String KEY_MTOP_ENV = "_mtop_env_";
    public static final String SP_NETWORK_ENVIRONMENT = "mock_shared_pref";
    public static final String KEY_MTOP_HOST_NAME = "_mtop_host_name_";

    public int onlineAppKeyIndex = -1;
    public int testAppKeyIndex = -1;

    public String onlineDomain;
    public String preDomain;
    public String dailyDomain;
    public String appVersion;

    public boolean enablePrintLog = false;
    public boolean enableReleasePrintLog = false;
    public boolean enableTLog = true;
    public boolean enableTrafficHeader = false;
    public boolean enableHorseRace = false;
    public boolean enableUploadStats = false;

    public String currentProcessName = null;
    public String ttid;

    /**
     * Matching is exact and case-sensitive. Null or any unknown host, HOST_ONLINE included, yields
     * ENV_ONLINE (0), and HOST_DAILY yields ENV_TEST (2). ENV_PRE_US and ENV_TEST_SANDBOX are
     * never returned.
     */
    public static int getEnvByHost(String host) {
        if (host == null) {
            return ENV_ONLINE;
        }

        if (host.equals(HOST_DAILY)) {
            return ENV_TEST;
        }

        // Because ICBU_PREVIEW_HOST_DEFAULT is set by the static block, which host counts as
        // preview here depends on the app type.
        if (host.equals(ICBU_PREVIEW_HOST_DEFAULT)) {
            return ENV_PRE;
        }

        // ICBU_PREVIEW_HOST_USE holds the same text as AMERICA_HOST_PREVIEW, so that host also
        // returns ENV_PRE (1) through this check.
        if (host.equals(AMERICA_HOST_PREVIEW)) {
            return ENV_PRE;
        }

        if (host.equals(ICBU_PREVIEW_HOST_SG) || host.equals(NEW_ICBU_PREVIEW_HOST_SG)) {
            return ENV_PRE;
        }

        if (host.equals(ICBU_PREVIEW_HOST_DE)) {
            return ENV_PRE;
        }

        return ENV_ONLINE;
    }
}
