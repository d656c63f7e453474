package com.alibaba.android.intl.dp.utils;

/**
 * Process-wide progress of the A/B client's start: init called, cache loaded, network answered
 * (a fetched experiment config, or a fetch that ended without one), and which configs answered.
 */
public class DPFlag {
    private static final DPFlag INSTANCE = new DPFlag();

    private volatile boolean hasInit;
    private volatile boolean localInitialized;
    private volatile boolean netInitialized;
    private volatile boolean cdnResponse;
    private volatile boolean whiteListResponse;
    private volatile boolean launchConfigResponse;
    private volatile boolean orangeCDNInfo;

    public static DPFlag get() {
        return INSTANCE;
    }

    public void markHasInit() {
        hasInit = true;
    }

    public boolean isHasInit() {
        return hasInit;
    }

    public void markLocalInitialized() {
        localInitialized = true;
    }

    public boolean isLocalInitialized() {
        return localInitialized;
    }

    public void markNetInitialized() {
        netInitialized = true;
    }

    /** A fetched experiment config also completes the network start. */
    public boolean isNetInitialized() {
        return netInitialized || cdnResponse;
    }

    public void markCDNResponse() {
        cdnResponse = true;
    }

    public boolean isCDNResponse() {
        return cdnResponse;
    }

    public void markWhiteListResponse() {
        whiteListResponse = true;
    }

    public boolean isWhiteListResponse() {
        return whiteListResponse;
    }

    public void markLaunchConfigResponse() {
        launchConfigResponse = true;
    }

    public boolean isLaunchConfigResponse() {
        return launchConfigResponse;
    }

    /** The CDN location came from an Orange update rather than the cache or the default URL. */
    public void markOrangeCDNInfo() {
        orangeCDNInfo = true;
    }

    public boolean isOrangeCDNInfo() {
        return orangeCDNInfo;
    }
}
