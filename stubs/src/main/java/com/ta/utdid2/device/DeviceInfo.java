// Stand-in for the UTDID SDK's device info: reads IMEI/IMSI from the telephony service where the
// app may; apps without the privileged phone permission (all since Android 10) get nulls.
package com.ta.utdid2.device;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceInfo {

    public static Device getDevice(Context context) {
        if (context == null) {
            return null;
        }
        String imei = null;
        String imsi = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                imei = tm.getImei();
                imsi = tm.getSubscriberId();
            }
        } catch (SecurityException | UnsupportedOperationException e) {
            // not readable by this app
        }
        return new Device(imei, imsi);
    }
}
