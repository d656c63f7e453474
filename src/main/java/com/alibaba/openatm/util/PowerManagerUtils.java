/*
 * Reads the device's power state from the system PowerManager, reached through the application
 * context held by SourcingBase: whether the device is in doze idle mode, and whether this app is
 * exempt from battery optimizations. Both calls need API 23 or later.
 */
package com.alibaba.openatm.util;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.RequiresApi;

import com.alibaba.android.sourcingbase.SourcingBase;

/**
 * PowerManager 相关工具
 */
public class PowerManagerUtils {

    /**
     * 是否处于 DeviceIdle 模式
     * @return true:DeviceIdle 模式
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static boolean isDeviceIdleMode() {
        Context context = SourcingBase.getInstance().getApplicationContext();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager service counts as not idle.
        return pm != null && pm.isDeviceIdleMode();
    }

    /**
     * api >= 23
     * 判断应用是否已经加入电池优化白名单，忽略电池优化
     *
     * @return true-忽略了 / false-没忽略
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static boolean isIgnoringBatteryOptimizations() {
        final Context context = SourcingBase.getInstance().getApplicationContext();
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isIgnoring = false;
        if (pm != null) {
            // Checked for this app's own package. The result is false when the service is
            // unavailable.
            isIgnoring = pm.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        return isIgnoring;
    }
}
