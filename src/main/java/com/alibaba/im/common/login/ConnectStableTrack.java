package com.alibaba.im.common.login;

import android.alibaba.track.base.model.TrackMap;
import android.os.SystemClock;

import com.alibaba.openatm.util.ImUtils;

/**
 * Watches how stable the IM connection of one account is: each disconnect is timed until the next
 * connect and reported ("ImConnectStable") with the sign-in state, error code and network changes
 * seen meanwhile.
 */
public class ConnectStableTrack {

    /** Reads the live sign-in state of the account. */
    public interface ILoginStatusFetcher {
        boolean isLogin();

        ConnectionStatus getLoginStatus();

        int getErrorCode();
    }

    private final String mSelfAliId;
    private volatile ILoginStatusFetcher mFetcher;
    private long mDisconnectAt;
    private int mDisconnectCount;
    private int mNetworkChanges;

    public ConnectStableTrack(String selfAliId) {
        mSelfAliId = selfAliId;
    }

    public void setLoginStatusFetcher(ILoginStatusFetcher fetcher) {
        mFetcher = fetcher;
    }

    public synchronized void onDisConnect() {
        if (mDisconnectAt == 0) {
            mDisconnectAt = SystemClock.elapsedRealtime();
            mNetworkChanges = 0;
        }
        mDisconnectCount++;
    }

    /** Ends a disconnect period, if one is open, and reports it. */
    public synchronized void onConnected() {
        if (mDisconnectAt == 0) {
            return;
        }
        TrackMap trackMap = new TrackMap("selfAliId", mSelfAliId)
                .addMap("disconnectTime", SystemClock.elapsedRealtime() - mDisconnectAt)
                .addMap("disconnectCount", mDisconnectCount)
                .addMap("networkChanges", mNetworkChanges);
        ILoginStatusFetcher fetcher = mFetcher;
        if (fetcher != null) {
            trackMap.addMap("isLogin", fetcher.isLogin())
                    .addMap("loginStatus", String.valueOf(fetcher.getLoginStatus()))
                    .addMap("errorCode", fetcher.getErrorCode());
        }
        mDisconnectAt = 0;
        mDisconnectCount = 0;
        ImUtils.monitorUT("ImConnectStable", trackMap);
    }

    /** Going to the background or coming back counts like a network change during a disconnect. */
    public synchronized void onForegroundChange(boolean foreground) {
        if (mDisconnectAt != 0) {
            mNetworkChanges++;
        }
    }

    public synchronized void onNetworkChange(boolean connected) {
        if (mDisconnectAt != 0) {
            mNetworkChanges++;
        }
    }
}
