package com.alibaba.hermes.im.sdk.pojo;

/**
 * A chat partner's devices as the chat service answers them.
 */
public class ContactUserDeviceInfo {

    public java.util.List<AppDevicesInfo> appInfoList;

    /** Until when (epoch ms) a stored copy may be shown. */
    public long expiredTime;

    /**
     * One app the partner is signed in on; its timezone tells the partner's local time.
     */
    public static class AppDevicesInfo {
        public String timezone;
    }
}
