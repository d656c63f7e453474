package unnamed;

import android.alibaba.track.base.BusinessTrackInterface;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;

public class AppInfoUtils2 {
    public static String cachedAppId;

    /**
     * Caches the first non-null lookup. While the cache is null or empty, every call repeats the
     * lookup.
     */
    public static String getAppId() {
        if (TextUtils.isEmpty(cachedAppId)) {
            String imeiImsi = DeviceUtils.getImeiImsi(SourcingBase.getInstance().getApplicationContext());
            if (imeiImsi != null) {
                cachedAppId = imeiImsi;
            }
        }
        return cachedAppId;
    }

    public static String getDeviceIdSafe() {
        String deviceId = "unknown";
        try {
            deviceId = DeviceUtils.getUtsid2();
        } catch (Exception ignored) {
            // No operation
        }
        // Any exception keeps "unknown"; a null or empty id becomes "".
        return TextUtils.isEmpty(deviceId) ? "" : deviceId;
    }

    public static String getTrackId() {
        BusinessTrackInterface trackInterface = BusinessTrackInterface.getInstance();
        // Returns "" when no track interface is available.
        if (trackInterface != null) {
            return String.valueOf(trackInterface.getStep());
        }
        return "";
    }
}
