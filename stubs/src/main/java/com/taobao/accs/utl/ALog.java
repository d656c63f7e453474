// Stand-in for the ACCS SDK's log switch: whether its lines go through TLog.
package com.taobao.accs.utl;

public class ALog {
    private static volatile boolean sUseTlog;

    public static void setUseTlog(boolean useTlog) {
        sUseTlog = useTlog;
    }

    public static boolean isUseTlog() {
        return sUseTlog;
    }
}
