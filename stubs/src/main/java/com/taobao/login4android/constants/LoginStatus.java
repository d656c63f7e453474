// Stand-in for the login SDK's LoginStatus: the social sign-in order, the default one (the app's
// own channel order: google, microsoft, alibaba) and the one a server answer sets.
package com.taobao.login4android.constants;

public class LoginStatus {

    public static String[] defaultList = {"google", "microsoft", "alibaba"};

    public static String[] snsList;

    /** Whether the login page asks the server for the social sign-in order on its next open. */
    public static volatile boolean askServerForGuide;

    private static volatile long lastRefreshCookieTime;
    /** Whether a login is running. */
    private static volatile boolean loginFlag;

    public static void setLastRefreshCookieTime(long time) {
        lastRefreshCookieTime = time;
    }

    public static void resetLoginFlag() {
        loginFlag = false;
    }
}
