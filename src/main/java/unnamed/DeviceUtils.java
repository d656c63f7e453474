/*
 * Static device helpers. They provide a cached device identifier from UTDevice, an IMEI/IMSI pair,
 * the screen size with and without the status bar height, and a session id read once analytics is
 * running. utdid and utsidRetries are static state shared by every caller, and nothing in this
 * class resets them.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.WindowManager;

import com.alibaba.analytics.AnalyticsMgr;
import com.ta.utdid2.device.Device;
import com.ta.utdid2.device.DeviceInfo;
import com.ut.device.UTDevice;
import com.ut.mini.internal.UTTeamWork;

public class DeviceUtils {
    public static String utdid;
    public static int utsidRetries;

    /**
     * 获得唯一的UTDID
     */
    public static final String getUtdid(Context context) {
        // Only a non-empty value is served from the cache; null or "" triggers another lookup.
        if (!TextUtils.isEmpty(utdid)) {
            return utdid;
        }
        if (context == null) {
            return null;
        }
        try {
            // Any Throwable is swallowed and utdid keeps its previous value, so the result can
            // still be null or empty.
            utdid = UTDevice.getUtdid(context.getApplicationContext());
        } catch (Throwable e) {
        }
        return utdid;
    }

    public static final String getImeiImsi(Context context) {
        Device device = DeviceInfo.getDevice(context);
        // Returns null if the device or either part is missing. Otherwise IMEI "123" and IMSI
        // "456" give "123_456".
        if (device == null || device.getImei() == null || device.getImsi() == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(60);
        return builder.append(device.getImei()).append("_").append(device.getImsi()).toString();
    }

    public static Size getScreenSize(Context context) {
        if (context == null) {
            // (-1, -1) marks a missing context, so callers must check for it before treating the
            // result as a real size.
            return new Size(-1, -1);
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return new Size(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    public static Size getScreenSizeWithStatusBar(Context context) {
        if (context == null) {
            return new Size(-1, -1);
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        int h = 0;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen",
                "android");
        // getIdentifier returns 0 when the platform has no such dimen. h then stays 0 and the
        // result equals getScreenSize.
        if (resourceId > 0) {
            //获取status_bar_height资源的尺寸
            h = context.getResources().getDimensionPixelSize(resourceId);
        }
        return new Size(displayMetrics.widthPixels, displayMetrics.heightPixels + h);
    }

    public static final String getUtsid2() {
        // AnalyticsMgr.iAnalytics 可能为null，此时有限次数地触发初始化并返回null
        if (AnalyticsMgr.iAnalytics == null && utsidRetries <= 30) {
            utsidRetries += 1;
            AnalyticsInitializer.initialize();
            return null;
        }
        return UTTeamWork.getInstance().getUtsid();
    }
}
