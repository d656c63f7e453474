// Stand-in for the ACCS SDK's global switches: whether this start follows a system restart of the
// push process (the SDK then restores its connections in the background).
package com.taobao.accs.client;

public class GlobalConfig {
    private static volatile boolean sSysRestart;

    public static void setSysRestart(boolean sysRestart) {
        sSysRestart = sysRestart;
    }
}
