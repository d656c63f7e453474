/*
 * Static readers of disk, battery, CPU and carrier facts; those calling system services catch any
 * Throwable and return a fallback ("" or -1), so one failing read leaves only its own field blank
 * in the device description.
 */
package com.alibaba.intl.android.tc.util;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

/**
 * Device facts for the attribution report's device description.
 */
public class SystemUtil {

    /**
     * @return "available/total" bytes of the data partition, "" when unreadable
     */
    public static String getDiskSpace() {
        try {
            // StatFs is built anew on each call, so the figures are current rather than cached.
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            // Both numbers are bytes joined by a slash without units, for example
            // 5368709120/64000000000.
            return statFs.getAvailableBytes() + "/" + statFs.getTotalBytes();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * @return the battery's state of charge in percent, -1 when unknown
     */
    public static int getBatteryCurrent(Context context) {
        try {
            BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            // The capacity property is the remaining charge as a percentage of full, 0 to 100.
            return batteryManager == null ? -1 : batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } catch (Throwable t) {
            return -1;
        }
    }

    public static String getCpuAbi() {
        // SUPPORTED_ABIS lists the ABIs in preference order, so the first is the primary one, for
        // example arm64-v8a.
        String[] abis = Build.SUPPORTED_ABIS;
        return abis != null && abis.length > 0 ? abis[0] : "";
    }

    public static String getNetworkOperator(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The operator name can be empty when there is no SIM or network.
            return telephonyManager == null ? "" : telephonyManager.getNetworkOperatorName();
        } catch (Throwable t) {
            return "";
        }
    }
}
