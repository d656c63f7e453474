/*
 * Immutable set of session settings with two callback slots. The six-argument constructor takes a
 * legacy DataFrameCb, keeps it, and also fills customDataFrameCb with an adapter that forwards to
 * it. create fills only the custom slot. The seven-argument constructor stores both slots exactly
 * as given.
 */
package unnamed;

import anet.channel.CustomDataFrameCb;
import anet.channel.DataFrameCb;
import anet.channel.IAuth;
import anet.channel.heartbeat.IHeartbeat;

import java.util.Map;

/**
 * Value class holding the settings of a session: host, keep-alive and ACCS flags, auth, heartbeat and data callbacks.
 */
public class SessionInfo {

    public final String host;
    public final boolean isAccs;
    public final IAuth auth;
    public final boolean isKeepAlive;
    public final IHeartbeat heartbeat;
    @Deprecated
    public final DataFrameCb dataFrameCb;
    public final CustomDataFrameCb customDataFrameCb;

    /**
     * A null legacy callback leaves both callback fields null. Otherwise, code that reads only
     * customDataFrameCb still receives the legacy callback's frames.
     */
    public SessionInfo(String host, boolean isKeepAlive, boolean isAccs, IAuth auth, IHeartbeat heartbeat, DataFrameCb dataFrameCb) {

        // Wraps a legacy callback so it can be used as a CustomDataFrameCb
        this(host, isKeepAlive, isAccs, auth, heartbeat, dataFrameCb, dataFrameCb == null ? null : new CustomDataFrameCb() {
            @Override
            public void onDataReceive(NetSession session, byte[] data, int offset, int length, int dataId, Map<String, Object> extraInfo) {
                // dataId and extraInfo are dropped, since the legacy callback takes only session,
                // data, offset and length.
                dataFrameCb.onDataReceive(session, data, offset, length);
            }

            @Override
            public void onException(int datId, int code, boolean reason, String errorDetail, Map<String, Object> extraInfo) {
                // extraInfo is dropped here as well.
                dataFrameCb.onException(datId, code, reason, errorDetail);
            }
        });
    }

    /**
     * With this factory, dataFrameCb is always null, so readers must use customDataFrameCb.
     */
    public static SessionInfo create(String host, boolean isKeepAlive, boolean isAccs, IAuth auth, IHeartbeat heartbeat, CustomDataFrameCb customDataFrameCb) {
        return new SessionInfo(host, isKeepAlive, isAccs, auth, heartbeat, null, customDataFrameCb);
    }

    @Deprecated
    public static SessionInfo createDeprecated(String host, boolean isKeepAlive, boolean isAccs, IAuth auth, IHeartbeat heartbeat, DataFrameCb dataFrameCb) {
        return new SessionInfo(host, isKeepAlive, isAccs, auth, heartbeat, dataFrameCb);
    }

    /**
     * Nothing is checked or derived here. The two callbacks are stored independently, so a caller
     * may pass a pair where neither wraps the other.
     */
    public SessionInfo(String host, boolean isKeepAlive, boolean isAccs, IAuth auth, IHeartbeat heartbeat, DataFrameCb dataFrameCb, CustomDataFrameCb customDataFrameCb) {
        this.host = host;
        this.isAccs = isAccs;
        this.auth = auth;
        this.isKeepAlive = isKeepAlive;
        this.heartbeat = heartbeat;
        this.dataFrameCb = dataFrameCb;
        this.customDataFrameCb = customDataFrameCb;
    }

    @Override
    public String toString() {
        // Only host and the two flags are printed, each in quotes; auth, heartbeat and the
        // callbacks are left out.
        return "SessionInfo{" +
                "host='" + host + '\'' +
                ", isKeepAlive='" + isKeepAlive + '\'' +
                ", isAccs='" + isAccs + '\'' +
                '}';
    }
}
