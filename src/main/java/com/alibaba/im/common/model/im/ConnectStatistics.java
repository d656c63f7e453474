/*
 * Keeps one process-wide record of when each IM connection stage first started and first
 * succeeded, and counts how often each stage was tried. The stages are engine start, SDK init,
 * DNS, TLS handshake, connect, auth, register, token fetch, token refresh and login. A field value
 * of 0 means the time is not recorded yet. Most setters write only while the field is still 0, so
 * the first value wins. The start setters also bump counters: a per-stage counter stops once that
 * stage has succeeded, and a total counter stops once login has succeeded. Time getters subtract
 * the app launch elapsed-realtime, and getConnectStatistics turns the results into a TrackMap.
 */
package com.alibaba.im.common.model.im;

import android.alibaba.track.base.model.TrackMap;
import android.os.SystemClock;

import com.alibaba.android.sourcingbase.utils.AppStartMonitor;

public class ConnectStatistics {
    private String mServerIP;

    /**
     * Every time field uses 0 as the "not recorded" sentinel. A real timestamp of 0 therefore
     * cannot be told apart from unset, and a later setter call would overwrite it.
     */
    private long mDnsStartTime = 0;
    private long mDnsSuccessTime = 0;

    private long mTlsHandleShakeStart = 0;
    private long mTlsHandleShakeSuccessTime = 0;
    /**
     * The stage counter grows only until the first handshake success. The matching total counter
     * grows until login succeeds, so it can exceed the stage counter.
     */
    private int mTlsHandleShakeCnt = 0;
    private int mTotalTlsHandleShakeCnt = 0;

    private long mEngineStartTime = 0;
    private long mEngineStartSuccessTime = 0;

    private long mImSDKInitTime = 0;
    private long mImSDKInitSuccessTime = 0;

    private long mConnStartTime = 0;
    private long mConnSuccessTime = 0;

    private long mAuthStartTime = 0;
    private long mAuthSuccessTime = 0;

    /**
     * Counts connect attempts up to and including the one that first succeeded. mTotalConnCnt
     * keeps counting until login succeeds.
     */
    private int mConnCnt = 0;

    private long mRegStartTime = 0;
    private long mRegSuccessTime = 0;
    private int mRegCnt = 0;

    private long mGetTokenStartTime = 0;
    private long mGetTokenSuccessTime = 0;
    private int mGetTokenCnt = 0;

    private long mRefreshTokenStartTime = 0;
    private long mRefreshTokenSuccessTime = 0;
    private int mRefreshTokenCnt = 0;

    private int mTotalDNSCnt = 0;
    private int mTotalConnCnt = 0;
    /**
     * 总注册次数
     */
    private int mTotalRegCnt = 0;
    /**
     * 登录成功时间
     */
    private long mLoginSuccessTime = 0;
    /**
     * 总获取token次数
     */
    private int mTotalGetTokenCnt = 0;
    private int mTotalRefreshTokenCnt = 0;
    /**
     * 是否获取 token 异常
     */
    private boolean mHasGetTokenFailed = false;

    /**
     * Holder class for the single shared instance. The JVM creates INSTANCE once, when this nested
     * class is first used, which normally happens in getInstance.
     */
    public static class Singleton {
        private static final ConnectStatistics INSTANCE = new ConnectStatistics();

        private Singleton() {}
    }

    public static ConnectStatistics getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * Called by setConnStartTime on every call. Example: two starts before connect success give
     * mConnCnt 2 and total 2; a third start after connect success but before login leaves mConnCnt
     * at 2 and makes the total 3.
     */
    private void addConnCnt() {
        if (mConnSuccessTime == 0) {
            mConnCnt++;
        }
        if (mLoginSuccessTime == 0) {
            this.mTotalConnCnt++;
        }
    }

    /**
     * Only the total is kept for DNS; there is no per-stage DNS counter.
     */
    private void addDnsCount() {
        if (mLoginSuccessTime == 0) {
            this.mTotalDNSCnt++;
        }
    }

    /**
     * Unlike the other counter helpers, this one is public. setGetTokenStartTime also calls it, so
     * calling both for one attempt counts that attempt twice.
     */
    public void addGetTokenCnt() {
        if (mGetTokenSuccessTime == 0) {
            mGetTokenCnt++;
        }
        if (mLoginSuccessTime == 0) {
            this.mTotalGetTokenCnt++;
        }
    }

    private void addRefreshTokenCnt() {
        if (this.mRefreshTokenSuccessTime == 0) {
            mRefreshTokenCnt++;
        }
        if (this.mLoginSuccessTime == 0) {
            this.mTotalRefreshTokenCnt++;
        }
    }

    private void addRegCnt() {
        if (mRegSuccessTime == 0) {
            mRegCnt++;
        }
        if (this.mLoginSuccessTime == 0) {
            this.mTotalRegCnt++;
        }
    }

    private void addTlsHandleShakeCnt() {
        if (mTlsHandleShakeSuccessTime == 0) {
            mTlsHandleShakeCnt++;
        }
        if (mLoginSuccessTime == 0) {
            this.mTotalTlsHandleShakeCnt++;
        }
    }

    /**
     * Each time getter returns the stored time relative to launch. Example: a launch value of 1000
     * and a stored 1500 give 500. For an unset field the result is 0 minus the launch value, so it
     * passes the > 0 filter in getConnectStatistics only if that launch value is negative.
     */
    public long getAuthStartTime() {
        return mAuthStartTime - AppStartMonitor.getInstance().getLaunchElapsedRealtime();
    }

    public long getAuthSuccessTime() {
        return mAuthSuccessTime - AppStartMonitor.getInstance().getLaunchElapsedRealtime();
    }

    public int getConnCnt() {
        return mConnCnt;
    }

    public long getConnStartTime() {
        return mConnStartTime - AppStartMonitor.getInstance().getLaunchElapsedRealtime();
    }

    public long getConnSuccessTime() {
        return mConnSuccessTime - AppStartMonitor.getInstance().getLaunchElapsedRealtime();
    }

    public long getDnsStartTime() {
        return mDnsStartTime - AppStartMonitor.getInstance().getLaunchElapsedRealtime();
    }

    public long getDnsSuccessTime() {
        return mDnsSuccessTime - AppStartMonitor.getInstance().getLaunchElapsedRealtime();
    }

    public long getEngineStartSuccessTime() {
        return mEngineStartSuccessTime - AppStartMonitor.getInstance().getLaunchElapsedRealtime();
    }

    public long getEngineStartTime() {
        return mEngineStartTime - AppStartMonitor.getInstance().getLaunchElapsedRealtime();
    }

    public int getGetTokenCnt() {
        return mGetTokenCnt;
    }

    public long getGetTokenSuccessTime() {
        return mGetTokenSuccessTime - AppStartMonitor.getInstance().getLaunchElapsedRealtime();
    }

    public long getImSDKInitSuccessTime() {
        return mImSDKInitSuccessTime - AppStartMonitor.getInstance().getLaunchElapsedRealtime();
    }

    public long getImSDKInitTime() {
        return mImSDKInitTime - AppStartMonitor.getInstance().getLaunchElapsedRealtime();
    }

    public long getLoginSuccessTime() {
        return mLoginSuccessTime - AppStartMonitor.getInstance().getLaunchElapsedRealtime();
    }

    public int getRefreshTokenCnt() {
        return mRefreshTokenCnt;
    }

    public long getRefreshTokenStartTime() {
        return mRefreshTokenStartTime - AppStartMonitor.getInstance().getLaunchElapsedRealtime();
    }

    public long getRefreshTokenSuccessTime() {
        return mRefreshTokenSuccessTime - AppStartMonitor.getInstance().getLaunchElapsedRealtime();
    }

    public int getRegCnt() {
        return mRegCnt;
    }

    public long getRegStartTime() {
        return mRegStartTime - AppStartMonitor.getInstance().getLaunchElapsedRealtime();
    }

    public long getRegSuccessTime() {
        return mRegSuccessTime - AppStartMonitor.getInstance().getLaunchElapsedRealtime();
    }

    public String getServerIP() {
        return mServerIP;
    }

    public long getTlsHandleShakeStart() {
        return mTlsHandleShakeStart - AppStartMonitor.getInstance().getLaunchElapsedRealtime();
    }

    public long getTlsHandleShakeSuccessTime() {
        return mTlsHandleShakeSuccessTime - AppStartMonitor.getInstance().getLaunchElapsedRealtime();
    }

    /**
     * Reads mGetTokenStartTime even though the method name drops the "Get". The value is reported
     * under the key "getTokenStartTime".
     */
    public long getTokenStartTime() {
        return mGetTokenStartTime - AppStartMonitor.getInstance().getLaunchElapsedRealtime();
    }

    public int getTotalConnCnt() {
        return mTotalConnCnt;
    }

    public int getTotalGetTokenCnt() {
        return mTotalGetTokenCnt;
    }

    public int getTotalRefreshTokenCnt() {
        return mTotalRefreshTokenCnt;
    }

    public int getTotalRegCnt() {
        return mTotalRegCnt;
    }

    public boolean hasGetTokenFailed() {
        return mHasGetTokenFailed;
    }

    /**
     * First-write-wins setter: once a nonzero auth start is stored, later calls are ignored. The
     * same pattern holds for the other start and success setters, except setLoginSuccessTime.
     */
    public void setAuthStartTime(long time) {
        if (0 == mAuthStartTime) {
            mAuthStartTime = time;
        }
    }

    public void setAuthSuccessTime(long time) {
        if (0 == mAuthSuccessTime) {
            mAuthSuccessTime = time;
        }
    }

    public void setConnStartTime(long time) {
        if (0 == mConnStartTime) {
            mConnStartTime = time;
        }
        // The counter is bumped on every call, even when the stored start time is not replaced.
        addConnCnt();
    }

    public void setConnSuccessTime(long time) {
        if (0 == mConnSuccessTime) {
            mConnSuccessTime = time;
        }
    }

    public void setDnsStartTime(long time) {
        if (0 == mDnsStartTime) {
            mDnsStartTime = time;
        }
        addDnsCount();
    }

    public void setDnsSuccessTime(long time) {
        if (0 == mDnsSuccessTime) {
            mDnsSuccessTime = time;
        }
    }

    public void setEngineStartSuccessTime(long time) {
        if (0 == mEngineStartSuccessTime) {
            mEngineStartSuccessTime = time;
        }
    }

    public void setEngineStartTime(long time) {
        if (0 == mEngineStartTime) {
            mEngineStartTime = time;
        }
    }

    public void setGetTokenFailed() {
        // A failure sets the flag if no token has succeeded yet, or if it comes less than 5000 ms
        // after that success on the elapsedRealtime clock. For the second case to work,
        // mGetTokenSuccessTime must be stored on that clock. Example: success at 10000 and failure
        // at 14000 gives 4000, so the flag is set; a failure at 16000 gives 6000, so it is not. No
        // shown code clears the flag.
        if (mGetTokenSuccessTime == 0 || SystemClock.elapsedRealtime() - mGetTokenSuccessTime < 5000) {
            mHasGetTokenFailed = true;
        }
    }

    public void setGetTokenStartTime(long time) {
        if (0 == mGetTokenStartTime) {
            mGetTokenStartTime = time;
        }
        addGetTokenCnt();
    }

    public void setGetTokenSuccessTime(long time) {
        if (0 == mGetTokenSuccessTime) {
            mGetTokenSuccessTime = time;
        }
    }

    public void setImSDKInitSuccessTime(long initSuccessTime) {
        if (0 == mImSDKInitSuccessTime) {
            this.mImSDKInitSuccessTime = initSuccessTime;
        }
    }

    public void setImSDKInitTime(long initTime) {
        if (0 == mImSDKInitTime) {
            this.mImSDKInitTime = initTime;
        }
    }

    /**
     * Unlike the other setters, this one overwrites on every call. A nonzero value freezes all
     * total counters; setting it back to 0 lets them count again.
     */
    public void setLoginSuccessTime(long time) {
        this.mLoginSuccessTime = time;
    }

    public void setRefreshTokenStartTime(long time) {
        if (0 == mRefreshTokenStartTime) {
            mRefreshTokenStartTime = time;
        }
        addRefreshTokenCnt();
    }

    public void setRefreshTokenSuccessTime(long time) {
        if (0 == mRefreshTokenSuccessTime) {
            mRefreshTokenSuccessTime = time;
        }
    }

    public void setRegStartTime(long time) {
        if (0 == mRegStartTime) {
            mRegStartTime = time;
        }
        // Registration attempts are counted even after the first registration start is stored,
        // just as for the other counted stages.
        addRegCnt();
    }

    public void setRegSuccessTime(long time) {
        if (0 == mRegSuccessTime) {
            mRegSuccessTime = time;
        }
    }

    /**
     * May be set to null; a null address is left out of the reported map.
     */
    public void setServerIP(String serverIP) {
        mServerIP = serverIP;
    }

    public void setTlsHandleShakeStart(long time) {
        if (0 == mTlsHandleShakeStart) {
            mTlsHandleShakeStart = time;
        }
        addTlsHandleShakeCnt();
    }

    public void setTlsHandleShakeSuccessTime(long time) {
        if (0 == mTlsHandleShakeSuccessTime) {
            mTlsHandleShakeSuccessTime = time;
        }
    }

    /**
     * Always reads the singleton, not a passed instance. Each time is added only when its
     * launch-relative value is positive, which drops unset stages in the usual case.
     */
    public static TrackMap getConnectStatistics() {
        TrackMap trackMap = new TrackMap();
        ConnectStatistics connectStatistics = ConnectStatistics.getInstance();
        if (connectStatistics.getEngineStartTime() > 0) {
            trackMap.addMap("engineStartTime", connectStatistics.getEngineStartTime());
        }
        if (connectStatistics.getEngineStartSuccessTime() > 0) {
            trackMap.addMap("engineStartSuccessTime", connectStatistics.getEngineStartSuccessTime());
        }
        if (connectStatistics.getImSDKInitTime() > 0) {
            trackMap.addMap("imSDKInitTime", connectStatistics.getImSDKInitTime());
        }
        if (connectStatistics.getImSDKInitSuccessTime() > 0) {
            trackMap.addMap("imSDKInitSuccessTime", connectStatistics.getImSDKInitSuccessTime());
        }
        if (connectStatistics.getDnsStartTime() > 0) {
            trackMap.addMap("dnsStartTime", connectStatistics.getDnsStartTime());
        }
        if (connectStatistics.getDnsSuccessTime() > 0) {
            trackMap.addMap("dnsSuccessTime", connectStatistics.getDnsSuccessTime());
        }
        if (connectStatistics.getAuthStartTime() > 0) {
            trackMap.addMap("authStartTime", connectStatistics.getAuthStartTime());
        }
        if (connectStatistics.getAuthSuccessTime() > 0) {
            trackMap.addMap("authSuccessTime", connectStatistics.getAuthSuccessTime());
        }
        if (connectStatistics.getConnStartTime() > 0) {
            trackMap.addMap("connStartTime", connectStatistics.getConnStartTime());
        }
        if (connectStatistics.getConnSuccessTime() > 0) {
            trackMap.addMap("connSuccessTime", connectStatistics.getConnSuccessTime());
        }
        if (connectStatistics.getTlsHandleShakeStart() > 0) {
            trackMap.addMap("tlsHandleShakeStartTime", connectStatistics.getTlsHandleShakeStart());
        }
        if (connectStatistics.getTlsHandleShakeSuccessTime() > 0) {
            trackMap.addMap("tlsHandleShakeSuccessTime", connectStatistics.getTlsHandleShakeSuccessTime());
        }
        if (connectStatistics.getRegStartTime() > 0) {
            trackMap.addMap("regStartTime", connectStatistics.getRegStartTime());
        }
        if (connectStatistics.getRegSuccessTime() > 0) {
            trackMap.addMap("regSuccessTime", connectStatistics.getRegSuccessTime());
        }
        if (connectStatistics.getLoginSuccessTime() > 0) {
            trackMap.addMap("loginSuccessTime", connectStatistics.getLoginSuccessTime());
        }
        if (connectStatistics.getTokenStartTime() > 0) {
            trackMap.addMap("getTokenStartTime", connectStatistics.getTokenStartTime());
        }
        if (connectStatistics.getGetTokenSuccessTime() > 0) {
            trackMap.addMap("getTokenSuccessTime", connectStatistics.getGetTokenSuccessTime());
        }
        if (connectStatistics.getRefreshTokenStartTime() > 0) {
            trackMap.addMap("refreshTokenStartTime", connectStatistics.getRefreshTokenStartTime());
        }
        if (connectStatistics.getRefreshTokenSuccessTime() > 0) {
            trackMap.addMap("refreshTokenSuccessTime", connectStatistics.getRefreshTokenSuccessTime());
        }
        // The server IP is added only when non-null; an empty string is still reported.
        if (connectStatistics.getServerIP() != null) {
            trackMap.addMap("serverIP", connectStatistics.getServerIP());
        }
        // The counters and the token-failure flag are always added, zeros included. This lets a
        // report with no retries still show regCnt 0 and similar values.
        trackMap.addMap("totalRegCnt", connectStatistics.getTotalRegCnt())
                .addMap("regCnt", connectStatistics.getRegCnt())
                .addMap("getTokenCnt", connectStatistics.getGetTokenCnt())
                .addMap("totalGetTokenCnt", connectStatistics.getTotalGetTokenCnt())
                .addMap("refreshTokenCnt", connectStatistics.getRefreshTokenCnt())
                .addMap("totalRefreshTokenCnt", connectStatistics.getTotalRefreshTokenCnt())
                .addMap("hasGetTokenFailed", connectStatistics.hasGetTokenFailed())
                .addMap("connCnt", connectStatistics.getConnCnt())
                .addMap("totalConnCnt", connectStatistics.getTotalConnCnt());
        return trackMap;
    }
}
