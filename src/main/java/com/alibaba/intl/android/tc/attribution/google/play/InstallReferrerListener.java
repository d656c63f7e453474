/*
 * Callback for the Play Install Referrer client. A setup result other than OK,
 * FEATURE_NOT_SUPPORTED or SERVICE_UNAVAILABLE is dropped. For those three codes the work goes to
 * a TaskFactory job, which then marks Google Play referrer setup as finished. On OK the listener
 * reads the referrer details and puts them into TcDeviceContext. It then URL-decodes the referrer,
 * saves it in preferences, folds it into the cached channel, and reports a monitor event. The
 * other two codes only report an event.
 */
package com.alibaba.intl.android.tc.attribution.google.play;

import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.nirvana.core.async.TaskFactory;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.tc.cookie.AppInstallChannelReferrer;
import com.alibaba.intl.android.tc.debug.TcLog;
import com.alibaba.intl.android.tc.flowin.TcDeviceContext;
import com.alibaba.intl.android.tc.util.TcChannelUtil;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.net.URLDecoder;

import unnamed.PreferenceHelper;

public class InstallReferrerListener implements InstallReferrerStateListener {

    private final InstallReferrerClient mInstallReferrerClient;
    private final Context               mContext;

    public InstallReferrerListener(InstallReferrerClient referrerClient, Context context) {
        mInstallReferrerClient = referrerClient;
        mContext = context;
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        TcLog.d("InstallReferrerListener responseCode:" + responseCode);
        // For any other code the method returns here, so setup is never marked finished and no
        // event is sent.
        if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK
                && responseCode != InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED
                && responseCode != InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE) {
            return;
        }
        // Setup is marked finished only if handling returns normally. A Throwable skips the
        // marking and is swallowed.
        TaskFactory.forJob(() -> {
            try {
                handleInstallReferrerSetupFinished(responseCode);
                AppInstallChannelReferrer.setGpInstallReferrerSetupFinished();
            } catch (Throwable t) {
                // ignore
            }
            return null;
        }).execute();
    }

    public void handleInstallReferrerSetupFinished(int responseCode) {
        // With a null client nothing is reported, but handling returns normally, so setup is still
        // marked finished.
        if (mInstallReferrerClient != null) {
            switch (responseCode) {
                case InstallReferrerClient.InstallReferrerResponse.OK:
                    try {
                        ReferrerDetails response = mInstallReferrerClient.getInstallReferrer();
                        String referrer = response.getInstallReferrer();
                        TcDeviceContext.putReferrerInfo(response);
                        // With a null referrer the details are still stored in TcDeviceContext,
                        // but nothing is saved and no OK_GET_REFERRER event is sent.
                        if (referrer != null) {
                            // For example, "utm_source%3Dgoogle-play" becomes
                            // "utm_source=google-play". A malformed escape throws and is reported
                            // as OK_BUT_FAIL with the exception message.
                            referrer = URLDecoder.decode(referrer, "UTF-8");
                            TcLog.d("InstallReferrerListener referrer:" + referrer);
                            // Saved even when the decoded value is empty.
                            PreferenceHelper.putString(mContext, "_sp_referrer_key", referrer);
                            if (!TextUtils.isEmpty(referrer)) {
                                String oldChannel = TcChannelUtil.getCacheChannel(mContext);
                                if (TextUtils.isEmpty(oldChannel)) {
                                    // An empty cached channel is replaced by "unknown" before it
                                    // is combined with the referrer.
                                    oldChannel = "unknown";
                                }
                                String oldForReferrer = TcChannelUtil.addGoogleReferrerTacking(mContext, oldChannel);
                                // The runtime channel changes only when the combined result is
                                // non-empty.
                                if (!TextUtils.isEmpty(oldForReferrer)) {
                                    oldChannel = oldForReferrer;
                                    SourcingBase.getInstance().getRuntimeContext().setChannel(oldChannel);
                                }
                            }
                            MonitorTrackInterface.getInstance().sendCustomEvent("OK_GET_REFERRER", new TrackMap("referrer", referrer));
                        }
                    } catch (Exception e) {
                        MonitorTrackInterface.getInstance().sendCustomEvent("OK_BUT_FAIL", new TrackMap("reason", e.getMessage()));
                    } finally {
                        // The connection is ended only on the OK path, whether or not reading
                        // succeeded.
                        mInstallReferrerClient.endConnection();
                    }
                    break;
                case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                    MonitorTrackInterface.getInstance().sendCustomEvent("FEATURE_NOT_SUPPORTED", null);
                    break;
                case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                    MonitorTrackInterface.getInstance().sendCustomEvent("SERVICE_UNAVAILABLE", null);
                    break;
            }
        }
    }

    /**
     * A disconnection is ignored, with no retry or reconnect.
     */
    @Override
    public void onInstallReferrerServiceDisconnected() {

    }
}
