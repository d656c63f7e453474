// Stand-in for the login SDK's ApiReferer: the referer and trace ids a login call carries
// (an id per call; the trace id names the action and page).
package com.ali.user.mobile.log;

import java.util.UUID;

public class ApiReferer {
    public static String generateApiReferer() {
        return UUID.randomUUID().toString();
    }

    public static String generateTraceId(String action, String page) {
        return action + "_" + page + "_" + System.currentTimeMillis();
    }
}
