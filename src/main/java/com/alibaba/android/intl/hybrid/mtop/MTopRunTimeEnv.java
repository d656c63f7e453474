package com.alibaba.android.intl.hybrid.mtop;

import mtopsdk.mtop.intf.Mtop;

/**
 * The mtop environment the app runs against now: its code (0 online, 1 pre, 2 test) and gateway
 * host, as the default mtop instance has them.
 */
public class MTopRunTimeEnv {

    public static int getEnv() {
        return Mtop.instance(null, null, null).getEnvMode();
    }

    public static String getHost() {
        return Mtop.instance(null, null, null).getDomain();
    }
}
