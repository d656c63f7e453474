/*
 * Supplies the status bar height in pixels and a yes-or-no answer on immersion support, the latter
 * taken from a fixed device list.
 */
package com.alibaba.intl.android.scan.util;

import android.content.Context;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

public class ImmersionUtils {
    public static final String TAG = "ImmersionUtils";
    public final static String KEY_SUPPORT_IMMERSION = "scan_support_immersion";

    /**
     * Seven fixed entries of the form manufacturer/model, matched exactly and case-sensitively by
     * isSupportImmersion.
     */
    private static Set<String> deviceSet = new HashSet<String>();

    static {
        deviceSet.add("HUAWEI/CLT-TL01");
        deviceSet.add("HUAWEI/COL-AL10");
        deviceSet.add("Xiaomi/MI 8 SE");
        deviceSet.add("Xiaomi/MIX 2S");
        deviceSet.add("vivo/vivo NEX A");
        deviceSet.add("vivo/vivo Y83");
        deviceSet.add("HUAWEI/KNT-UL10");
    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's own status_bar_height dimension; getIdentifier returns 0 when it
        // is missing, so the result then stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    public static boolean isSupportImmersion() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(Build.MANUFACTURER);
        stringBuilder.append("/");
        stringBuilder.append(Build.MODEL);
        // Built in the same manufacturer/model form as the deviceSet entries, so a manufacturer A
        // and model B give A/B.
        String device = stringBuilder.toString();
        return deviceSet.contains(device);
    }
}
