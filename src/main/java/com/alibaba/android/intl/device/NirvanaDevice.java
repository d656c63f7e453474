package com.alibaba.android.intl.device;

/**
 * The device's performance level as the app uses it, read from the remote (AIDC) level:
 * 0 high, 1 medium, 2 low, -1 while unknown.
 */
public class NirvanaDevice {

    public static int getDeviceDetailLevel() {
        return DeviceInfo.instance.aidcDeviceLevel;
    }

    public static int getDeviceRangeLevel() {
        return DeviceInfo.instance.aidcDeviceLevel;
    }

    public static boolean isHighLevelDevice() {
        return getDeviceDetailLevel() == 0;
    }

    public static boolean isMediumLevelDevice() {
        return getDeviceDetailLevel() == 1;
    }

    public static boolean isLowLevelDevice() {
        return getDeviceDetailLevel() == 2;
    }
}
