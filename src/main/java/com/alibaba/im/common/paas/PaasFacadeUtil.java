package com.alibaba.im.common.paas;

/**
 * Helpers over the IM PaaS's file addresses. The test environment's cloud files are served from
 * its own host; this build has one environment, so an address is used as it is.
 */
public class PaasFacadeUtil {

    public static String getTestEnvAliCloudUrl(String url) {
        return url;
    }
}
