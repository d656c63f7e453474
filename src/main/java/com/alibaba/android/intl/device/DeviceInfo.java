package com.alibaba.android.intl.device;

/**
 * What is known about this device's performance: the remote (AIDC) level, 0 high, 1 medium,
 * 2 low or -1 unknown, and its score.
 */
public class DeviceInfo {

    public static final DeviceInfo instance = new DeviceInfo();

    public volatile int aidcDeviceLevel = -1;
    public volatile float aidcScore;
}
