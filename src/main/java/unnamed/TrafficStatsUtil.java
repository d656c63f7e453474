/*
 * Reads this app's received and transmitted byte counts from TrafficStats. The static initializer
 * stores the process uid and sets supported only when both first reads are non-negative. Otherwise
 * getTrafficBytes returns {0, 0}.
 */
package unnamed;

import android.net.TrafficStats;

public class TrafficStatsUtil {

    public  static  boolean supported= false;
    public static int uid = -1;
    static {
        long rx= android.net.TrafficStats.getUidRxBytes(uid = android.os.Process.myUid());
        long tx=android.net.TrafficStats.getUidTxBytes(uid);
        if( rx < 0 || tx < 0)
            supported=false;
        else  supported = true;
    }

    public static long[] getTrafficBytes() {
        long[] tt = new long[2];
        if (supported && uid > 0) {
            tt[0] = android.net.TrafficStats.getUidRxBytes(uid);
            tt[1] = android.net.TrafficStats.getUidTxBytes(uid);
        }

        return tt;
    }

}
