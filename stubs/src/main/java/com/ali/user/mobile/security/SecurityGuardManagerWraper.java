// Stand-in for the login SDK's SecurityGuardManagerWraper: the risk-control data sent with a
// login. There is no security guard here: only the device's model, OS version and time are sent.
package com.ali.user.mobile.security;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class SecurityGuardManagerWraper {
    public static Map<String, String> buildWSecurityData() {
        Map<String, String> data = new HashMap<>();
        data.put("model", Build.MODEL);
        data.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
        data.put("t", String.valueOf(System.currentTimeMillis()));
        return data;
    }
}
