package com.alibaba.im.common.utils;

/**
 * The IM clock and the app's last moves between foreground and background and screen on/off
 * (wall-clock milliseconds, 0 until seen). The IM server here is the in-process engine, so its
 * clock is this device's.
 */
public class ImTimeUtils {

    private static volatile long sLatestBackgroundTime;
    private static volatile long sLatestForegroundTime;
    private static volatile long sLatestScreenOffTime;
    private static volatile long sLatestScreenOnTime;

    public static long getImServerTimeClock() {
        return System.currentTimeMillis();
    }

    public static void updateLatestBackgroundTime() {
        sLatestBackgroundTime = getImServerTimeClock();
    }

    public static void updateLatestForegroundTime() {
        sLatestForegroundTime = getImServerTimeClock();
    }

    public static void updateLatestScreenOffTime() {
        sLatestScreenOffTime = getImServerTimeClock();
    }

    public static void updateLatestScreenOnTime() {
        sLatestScreenOnTime = getImServerTimeClock();
    }

    public static long getLatestBackgroundTime() {
        return sLatestBackgroundTime;
    }

    public static long getLatestForegroundTime() {
        return sLatestForegroundTime;
    }

    public static long getLatestScreenOffTime() {
        return sLatestScreenOffTime;
    }

    public static long getLatestScreenOnTime() {
        return sLatestScreenOnTime;
    }
}
