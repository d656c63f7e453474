/*
 * Tracks connection up and down transitions in static fields. Each restore or disconnect is
 * reported as an AccsConnectStable custom event carrying how long the previous state lasted and a
 * reason code. The lifecycle listener keeps foregroundState and backgroundState current, and
 * onDisconnected records whether the network itself was gone. onConnected reads those flags to
 * pick the reason: 1 for network loss, 2 for a trip to the background and back, 0 otherwise.
 */
package unnamed;

import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import anet.channel.util.AppLifecycle;

import com.alibaba.android.sourcingbase.SourcingBase;

public final class ConnectionStateTracker {
    public static final String TAG = "uv";

    public static final int STATE_UNKNOWN = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_DISCONNECTED = 2;

    /**
     * Holds the elapsedRealtime of the last recorded transition. It stays 0 until the first one,
     * and reportStateTrack relies on that to skip reporting.
     */
    public static long lastStateChangeTime;

    public static int backgroundState;
    public static int foregroundState;

    /**
     * Set to STATE_DISCONNECTED when a disconnect happens with no usable network, and reset by the
     * next onConnected that reports it.
     */
    public static int networkLostFlag;
    public static int connectStatus;

    public static final String RESTORE_EVENT = "restore";
    public static final String DISCONNECT_EVENT = "disconnect";

    public static int setForegroundState(int connectStatus) {
        foregroundState = connectStatus;
        return connectStatus;
    }

    public static int setBackgroundState(int connectStatus) {
        backgroundState = connectStatus;
        return connectStatus;
    }

    public static void registerLifecycleListener() {
        // Only the main process listens, so the foreground and background flags stay at
        // STATE_UNKNOWN in other processes.
        if (!SourcingBase.getInstance().getRuntimeContext().isMainProcess()) {
            return;
        }
        AppLifecycle.g(new AppLifecycle.AppLifecycleListener() {
            @Override
            public void background() {
                // Going to the background marks both flags, but returning to the foreground resets
                // only foregroundState. The pair of background disconnected and foreground
                // connected therefore means the app left and came back.
                setForegroundState(STATE_DISCONNECTED);
                setBackgroundState(STATE_DISCONNECTED);
            }

            @Override
            public void forground() {
                setForegroundState(STATE_CONNECTED);
            }
        });
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            return networkInfo != null ? networkInfo.isAvailable() : false;
        } catch (Exception e) {
            // If the lookup throws, the network counts as available, so the disconnect is not put
            // down to network loss.
            return true;
        }
    }

    public static void onConnectStateChanged(boolean success) {
        if (success) {
            onConnected();
        } else {
            onDisconnected();
        }
    }

    public static void onConnected() {

        int reason = 0;
        // Only a real transition from down to up is reported. The first connect from STATE_UNKNOWN
        // and repeated connects report nothing.
        if (connectStatus == STATE_DISCONNECTED) {
            // Network loss takes priority over the background round trip. Each branch clears its
            // own flag so the same cause is not reported again.
            if (networkLostFlag == STATE_DISCONNECTED) {
                networkLostFlag = STATE_CONNECTED;
                reason = 1;
                reportStateTrack(reason, RESTORE_EVENT);
            } else if (backgroundState == STATE_DISCONNECTED
                    && foregroundState == STATE_CONNECTED) {
                backgroundState = STATE_CONNECTED;
                reason = 2;
                reportStateTrack(reason, RESTORE_EVENT);

            } else {
                reportStateTrack(reason, RESTORE_EVENT);
            }
        }

        if (AccsLogger.isLogEnabled()) {
            AccsLogger.log(TAG, "连接" + " connectStatus = " + connectStatus);
        }
        lastStateChangeTime = SystemClock.elapsedRealtime();

        connectStatus = STATE_CONNECTED;
    }

    public static void onDisconnected() {
        // Only a transition from connected to disconnected is reported and timestamped; a
        // disconnect from any other state only logs.
        if (connectStatus == STATE_CONNECTED) {
            int reason = 0;

            if (!isNetworkAvailable(SourcingBase.getInstance().getApplicationContext())) {
                networkLostFlag = STATE_DISCONNECTED;
                reason = 1;
            } else {
                if (backgroundState == STATE_DISCONNECTED
                        && foregroundState == STATE_CONNECTED) {
                    reason = STATE_DISCONNECTED;
                }
            }

            reportStateTrack(reason, DISCONNECT_EVENT);
            lastStateChangeTime = SystemClock.elapsedRealtime();
            connectStatus = STATE_DISCONNECTED;
        }

        if (AccsLogger.isLogEnabled()) {
            AccsLogger.log(TAG, "断开" + " connectStatus = " + connectStatus);
        }

    }


    public static void reportStateTrack(final int reason, final String event) {
        long now = SystemClock.elapsedRealtime();
        // Example: a last change at 5000 ms and now at 65000 ms give lastStateKeepTime 60000.
        long lastStateKeepTime = (now - lastStateChangeTime);

        if (AccsLogger.isLogEnabled()) {
            AccsLogger.log(TAG, "reason = " + reason + ", event = " + event + ", lastStateKeepTime = " + lastStateKeepTime);
        }

        // No report before any state change has been recorded
        if (now == lastStateKeepTime) {
            return;
        }

        MonitorTrackInterface handler = MonitorTrackInterface.getInstance();
        if (handler != null) {
            handler.sendCustomEvent("AccsConnectStable", new TrackMap("event", event)
                    .addMap("lastStateKeepTime", lastStateKeepTime)
                    .addMap("reason", reason));
        }
    }
}
