/*
 * Warms up network connections before they are used. For web page hosts it opens an HTTP/3 session
 * when a known strategy passes Http3StrategyFilter, and otherwise takes the branch logged as
 * okhttp. The startup variant stores its host list. For hosts without HTTP/3 it registers a local
 * broadcast receiver, so a later HTTP/3 detection success reruns preBuildForH5Host over the whole
 * list. preBuildForMTopHost separately registers session info for the online mtop host.
 */
package com.alibaba.intl.android.apps.poseidon.app.preconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import anet.channel.SessionCenter;
import anet.channel.b;
import anet.channel.entity.ENV;
import anet.channel.quic.Http3ConnectionDetector;
import anet.channel.session.okhttp.a;
import anet.channel.strategy.IConnStrategy;
import anet.channel.strategy.IStrategyFilter;
import anet.channel.strategy.StrategyCenter;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRuntime;

import java.util.Arrays;
import java.util.List;

import unnamed.AccsPreparer;
import unnamed.Http3Switches;
import unnamed.Logger4;
import unnamed.RequestConstants;
import unnamed.ScheduleUtils;
import unnamed.SessionInfo;
import unnamed.NetworkStringUtils;
import unnamed.UrlUtils;

public class PreBuildConnectUtils {

    private static final String TAG = "PreBuildConnectUtils";

    /**
     * Returns at once for an empty list or when the app is in the background. Otherwise each URL
     * is handled on its own in a background task, so the caller never waits.
     */
    public static void preBuildForH5Host(final List<String> urls, final String schema) {
        if (urls == null || urls.size() == 0) {
            return;
        }

        if (AccsPreparer.isAppBackground()) {
            Logger4.debug(TAG, "app is background, so disable preBuildForH5Host");
            return;
        }

        ScheduleUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // A host takes the HTTP/3 path only if at least one known strategy passes the
                // filter; an empty strategy list sends it to the other branch.
                for (String url : urls) {
                    // 是否支持http3（tnet框架）
                    if (StrategyCenter.getInstance().getConnStrategyListByHost(url, new Http3StrategyFilter(url)).size() > 0) {
                        Logger4.debug(TAG, "try to use tnet to pre build connection:" + url);
                        SessionCenter.getInstance().h3ConnectPreCreate(url);
                    } else {
                        // 走okhttp预建链
                        Logger4.debug(TAG, "try to use okhttp to pre build connection:" + url);
                        // Each URL is passed alone, as a one-element list, together with the
                        // caller's schema.
                        a.r(Arrays.asList(new String[]{url}), schema);
                    }
                }
            }
        });


    }

    /**
     * Kept so the broadcast receiver can rerun the warm-up over the same list once HTTP/3
     * detection succeeds.
     */
    private static List<String> h5HostListAtStartup = null;
    /**
     * Non-null while a receiver is pending. It is cleared after its first broadcast, so a later
     * startup call builds a new one.
     */
    private static BroadcastReceiver h5HostReceiver = null;
    /**
     * Runs on the caller's thread, unlike preBuildForH5Host, and does not check whether the app is
     * in the background.
     */
    public static void preBuildForH5HostAtStartup(final List<String> h5HostList) {
        if (h5HostList == null || h5HostList.size() == 0)
            return;

        h5HostListAtStartup = h5HostList;

        for (String host : h5HostList) {
            //这里url可以不加scheme，默认使用https
            if (StrategyCenter.getInstance().getConnStrategyListByHost(host, new Http3StrategyFilter(host)).size() > 0) {
                Logger4.debug(TAG, "try to use tnet to pre build connection:" + host);
                String url = NetworkStringUtils.concatThree("https", "://", host);
                SessionCenter.getInstance().get(UrlUtils.parse(url), RequestConstants.SESSION_TYPE, 0);
            } else {
                Logger4.debug(TAG, "try to use okhttp to pre build connection:" + host);
                try {
                    // A failure in this branch is swallowed so the remaining hosts are still
                    // processed.
                    a.r(Arrays.asList(new String[]{host}), "default");
                } catch (Throwable e) {}
                // 监听H3探测成功的广播，然后重新预建连
                if (null == h5HostReceiver) {
                    // One receiver is created lazily and shared by all non-HTTP/3 hosts in this
                    // loop.
                    h5HostReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            Logger4.debug(TAG, "receive http3 detector success msg in h5HostReceiver");
                            // Reruns the warm-up for the full startup list, so hosts that already
                            // got HTTP/3 sessions are visited again.
                            preBuildForH5Host(h5HostListAtStartup, "default");
                            LocalBroadcastManager.getInstance(SourcingBase.getInstance().getApplicationContext()).
                                    unregisterReceiver(h5HostReceiver);
                            h5HostReceiver = null;
                        }
                    };
                }
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ACTION_DETECTOR_SUCCESS);
                // Registration happens once for each non-HTTP/3 host, each time with the same
                // receiver.
                LocalBroadcastManager.getInstance(SourcingBase.getInstance().getApplicationContext()).registerReceiver(h5HostReceiver, intentFilter);
            }
        }
        return;
    }

    public static void preBuildForMTopHost() {
        String host = MtopRuntime.HOST_ONLINE;
        String appkey = SourcingBase.getInstance().getRuntimeContext().getMtopAppkey();
        // Only envMode 0 registers anything; other modes leave session setup untouched.
        switch (MtopClient.getMtopRuntime().envMode) {
            case 0:
                SessionInfo sessionInfo = SessionInfo.createDeprecated(host, true, false, null, null, null);
                SessionCenter.getInstance(new b.a().c(appkey).e(ENV.ONLINE).a()).registerSessionInfo(sessionInfo);
                break;
        }
    }

    /**
     * Accepts a strategy only when all three conditions hold. HTTP/3 must be switched on globally
     * or for this host, the detector must report HTTP/3 as usable, and the protocol must be http3,
     * http3plain or http3_1rtt.
     */
    public static class Http3StrategyFilter implements IStrategyFilter {
        String host;

        public Http3StrategyFilter(String host) {
            this.host = host;
        }

        @Override
        public boolean accept(IConnStrategy strategy) {
            String schemeProtocol = strategy.getProtocol().protocol;

            boolean isHostSupport = Http3Switches.isHttp3GlobalEnabled() || Http3Switches.isHttp3HostEnabled(host);

            boolean isOpen = Http3ConnectionDetector.isHttp3Enable();

            boolean validProtocol = "http3".equals(schemeProtocol)
                    || "http3plain".equals(schemeProtocol)
                    || "http3_1rtt".equals(schemeProtocol);

            return isHostSupport && isOpen && validProtocol;
        }
    }

    /**
     * Action of the local broadcast that the startup receiver listens for.
     */
    public static final String ACTION_DETECTOR_SUCCESS = "com.aidc.network.intent.action.H3DETECTSUCC";
}
