package com.alibaba.openatm.util;

/**
 * The IM channel in use ("dt", the IM PaaS engine) and whether the IM token request goes to the
 * IM's own domain (set while the engine asks for a token, cleared on a plain sign-in).
 */
public class ImChannelHelper {

    private static final ImChannelHelper INSTANCE = new ImChannelHelper();

    private volatile boolean mTokenGetCustomDomain;

    public static ImChannelHelper getInstance() {
        return INSTANCE;
    }

    public String getChannelName() {
        return "dt";
    }

    public void setTokenGetCustomDomain(boolean customDomain) {
        mTokenGetCustomDomain = customDomain;
    }

    public boolean isTokenGetCustomDomain() {
        return mTokenGetCustomDomain;
    }
}
