/*
 * Wires up install attribution and traffic tracking at app start: initialize() runs once per
 * process and sets up the ad SDKs, the cached channel, first-launch identity and the mtop
 * interceptor, then reports activation if it has never succeeded. reportActivate() chains the
 * install-referrer worker into the activation report worker, whose response goes to
 * handleAttrRes(). That handler stores the attribution (install src, paid-ad cookie, agent match)
 * and either restores the launch URL or holds a fallback src. The static appContext set in
 * initialize() is shared by every later step, so initialize() must run before the others.
 */
package com.alibaba.intl.android.tc;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.nirvana.core.async.TaskFactory;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.framework.startup.StartupContext;
import com.alibaba.intl.android.mtop.SourcingInterceptor;
import com.alibaba.intl.android.tc.appsflyer.AppsFlyerManager;
import com.alibaba.intl.android.tc.attribution.AgentMatchStore;
import com.alibaba.intl.android.tc.attribution.AttrSrcStore;
import com.alibaba.intl.android.tc.attribution.FallbackAttrSrcStore;
import com.alibaba.intl.android.tc.attribution.RestoreJumper;
import com.alibaba.intl.android.tc.attribution.facebook.FacebookAttrHandler;
import com.alibaba.intl.android.tc.attribution.google.GoogleAttrHandler;
import com.alibaba.intl.android.tc.attribution.sdk.biz.AttrResponse;
import com.alibaba.intl.android.tc.base.IAppIndexingHandler;
import com.alibaba.intl.android.tc.base.ILpPreloader;
import com.alibaba.intl.android.tc.cookie.AppInstallChannelReferrer;
import com.alibaba.intl.android.tc.cookie.AppInstallInfo;
import com.alibaba.intl.android.tc.cookie.PaidAdCookie;
import com.alibaba.intl.android.tc.debug.TcLog;
import com.alibaba.intl.android.tc.facebook.FacebookInitTool;
import com.alibaba.intl.android.tc.flowin.ActivateAfId;
import com.alibaba.intl.android.tc.flowin.ActivateContext;
import com.alibaba.intl.android.tc.flowin.AfIdUtil;
import com.alibaba.intl.android.tc.flowin.TcLaunchContext;
import com.alibaba.intl.android.tc.flowin.TcRuntime;
import com.alibaba.intl.android.tc.interceptor.TcInterceptor;
import com.alibaba.intl.android.tc.link.handler.LinksHandlerManager;
import com.alibaba.intl.android.tc.link.loader.PreloaderManager;
import com.alibaba.intl.android.tc.link.util.FacebookUtil;
import com.alibaba.intl.android.tc.link.util.IndexingTrackUtil;
import com.alibaba.intl.android.tc.logevent.ChannelLogEvent;
import com.alibaba.intl.android.tc.monitor.AppStatusMonitor;
import com.alibaba.intl.android.tc.util.TcAttributionRecord;
import com.alibaba.intl.android.tc.util.TcChannelUtil;
import com.alibaba.intl.android.tc.util.TcUtil;
import com.alibaba.intl.android.tc.worker.ActivateReportWorker;
import com.alibaba.intl.android.tc.worker.FirebaseInstanceIdWorker;
import com.alibaba.intl.android.tc.worker.FirebasePropertiesWorker;
import com.alibaba.intl.android.tc.worker.InstallReferrerGotWorker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.UUID;

import unnamed.PreferenceHelper;

public class TrafficCenter {

    /**
     * Activation record built only in onFirstLaunch(), so it stays null on later launches and
     * handleAttrRes() then skips re-injecting it.
     */
    public static ActivateAfId sActivateAfId;

    private static FirebaseAnalytics sFirebaseAnalytics;

    /**
     * Set by initialize(); getFirebaseAnalytics(), holdFallbackAttributeSrc() and
     * saveAgentMatchIfPresent() depend on it being non-null.
     */
    public static Context appContext;

    public static boolean isFirstLaunch;
    /**
     * Set true only after every step of initialize() finishes, so a run that throws leaves it
     * false and a later call repeats all steps.
     */
    private static boolean isInitialized = false;

    public static void addIndexingLandingPagePreloader(ILpPreloader preloader) {
        PreloaderManager.addPreloader(preloader);
    }

    public static void asyncLogStartupContext(final Context context, final StartupContext startupContext) {
        // The job lambda returns null only because the task factory expects a result; the startup
        // logging runs off the calling thread.
        TaskFactory.forJob(() -> {
            IndexingTrackUtil.logStartup(context, startupContext);
            return null;
        }).execute();
    }

    public static FirebaseAnalytics getFirebaseAnalytics() {
        // Lazily created on first use from appContext, so calling this before initialize() passes
        // a null context.
        if (sFirebaseAnalytics == null) {
            sFirebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
        }
        return sFirebaseAnalytics;
    }

    private static void handleAttrRes(AttrResponse res, TcLaunchContext currentTcLaunchContext, long launchTime) {
        boolean hasAgentMatch = res != null && res.getAgentMatch() != null;
        TcLog.d("[AW_AGENT_MATCH] stage=response flowType=ACTIVATE response="
                + (res != null ? "yes" : "no")
                + " match=" + (hasAgentMatch ? "yes" : "no")
                + " current=yes");
        // A null response leaves "key_tc_activate_report" unset, so the next initialize() sends
        // the activation report again.
        if (res == null) {
            TrackMap trackMap = new TrackMap();
            MonitorTrackInterface.getInstance().track("ACTIVATE_RESPONSE_NULL", trackMap);
            return;
        }
        TcAttributionRecord.getInstance().recordAttributeEndTime("UGA_TC");
        if (null != sActivateAfId) {
            sActivateAfId.source = res.getChannel();
            sActivateAfId.extra = res.getLaunchUrl();

            AfIdUtil.injectActivateAfId(sActivateAfId);
        }
        // Marking the report done here, after a non-null response, is what makes initialize() skip
        // reportActivate() on later launches.
        PreferenceHelper.putBoolean(appContext,
                "key_tc_activate_report", true);
        TrackMap trackMap = new TrackMap();
        trackMap.addMap("traceId", res.getTraceId());
        trackMap.addMap("apiVersion", res.getApiVersion());
        trackMap.addMap("url", res.getLaunchUrl());
        trackMap.addMap("channel", res.getChannel());
        MonitorTrackInterface.getInstance().track("ACTIVATE_ATTR", trackMap);

        // The install id goes into the global tracking params only when the server returned a
        // non-empty one.
        if (!TextUtils.isEmpty(res.getAppInstallId())) {
            BusinessTrackInterface.getInstance().putGlobalParam("_app_install_id", res.getAppInstallId());
        }
        PaidAdCookie.addCookie(res.getChannel(), res);


        // Prefers the explicit src; if it is empty, the src is parsed out of the launch URL, and
        // that derived value is what gets saved as the install src.
        String src = res.getSrc();
        if (TextUtils.isEmpty(src)) {
            src = TcUtil.parseSrcFromUrl(res.getLaunchUrl());
        }
        AttrSrcStore.saveInstallSrc(src);
        saveAgentMatchIfPresent(res, "ACTIVATE",
                currentTcLaunchContext.uuid, launchTime);
        // A launch URL wins and is restored directly; the fallback src is held only when there is
        // no URL but the raw response src is non-empty, so a src derived from the URL never
        // reaches this branch.
        if (!TextUtils.isEmpty(res.getLaunchUrl())) {
            RestoreJumper.jump("UGA_TC", res.getLaunchUrl(), null);
        } else if (!TextUtils.isEmpty(res.getSrc())) {
            holdFallbackAttributeSrc(res.getSrc());
        }

        MemberInterface.getInstance().onActivateAttributed();
    }

    private static void holdFallbackAttributeSrc(String src) {
        try {
            // With no context or an empty src nothing is stored or broadcast.
            if (appContext == null || TextUtils.isEmpty(src)) {
                return;
            }
            FallbackAttrSrcStore.save(appContext, src);
            // The local broadcast tells in-process listeners that the fallback src has been saved
            // and can now be read; any failure is only logged, so it never breaks attribution
            // handling.
            LocalBroadcastManager.getInstance(appContext)
                    .sendBroadcast(new Intent("com.alibaba.intl.android.tc.action.FALLBACK_ATTRIBUTE_SRC_READY"));
        } catch (Throwable e) {
            TcLog.d("hold fallback attribute src failed:" + e);
        }
    }

    private static void initAppsFlyer(Application context) {
        // The cn app variant never starts the AppsFlyer SDK, and any other start failure is only
        // logged.
        if (SourcingBase.getInstance().getRuntimeContext().isAccioCnApp()) {
            TcLog.d("initAppsFlyer skipped for cn app");
            return;
        }
        TcLog.d("initAppsFlyer");
        try {
            AppsFlyerManager.getInstance().initialize(context);
        } catch (Throwable e) {
            TcLog.d("initAppsFlyer failed: " + e.getMessage());
        }
    }

    private static void initFacebook(Application context) {
        TcLog.d("initFacebook");
        try {
            FacebookInitTool.initFbSdk(context);
        } catch (Throwable e) {
            // SDK init errors are rethrown only in debug, https-hook or monkey runs, so they
            // surface during testing but are swallowed in normal builds.
            RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
            if (runtimeContext.isDebug() || runtimeContext.isHttpsHook() || runtimeContext.isMonkeyEnable()) {
                throw e;
            }
        }
    }

    public static void initialize(Application context) {
        if (TrafficCenter.isInitialized) {
            return;
        }
        try {
            // 1. 初始化变量
            TrafficCenter.appContext = context;
            TcAttributionRecord.getInstance().recordAttributeInitTime();
            // Defaults to true when the preference has never been written, which is what marks the
            // very first launch.
            TrafficCenter.isFirstLaunch = PreferenceHelper.getBoolean2(
                    context, "key_tc_first_launch", true);


            initAppsFlyer(context);
            // Google attribution runs only on Google Play devices whose install-referrer setup has
            // not yet finished, so it is not repeated once that setup is done.
            if(TcUtil.isGooglePlayDevice() && !AppInstallChannelReferrer.isGpInstallReferrerSetupFinished()) { //GP环境才进行归因
                TcLog.d("isGooglePlayDevice and !isGpInstallReferrerSetupFinished");
                new GoogleAttrHandler().attribute();
            }

            initFacebook(context);

            // 3. 缓存 CHANNEL
            SourcingBase.getInstance().getRuntimeContext()
                        .setChannel(TcChannelUtil.getCacheChannel(context));

            // 4. 处理首次启动
            if (TrafficCenter.isFirstLaunch) {
                // onFirstLaunch() must run before reportActivate() below, since it saves the
                // activation uuid and time that the report reads.
                TrafficCenter.onFirstLaunch(context);
                // The first-launch flag is cleared only after onFirstLaunch() returns; if that
                // throws, the catch block records the error and the next launch is treated as
                // first again.
                PreferenceHelper
                        .putBoolean(context, "key_tc_first_launch",
                                false);
            }

            // 5. 上报激活
            boolean alreadyActivate = PreferenceHelper
                    .getBoolean2(context, "key_tc_activate_report", false);
            // Repeats on every launch until handleAttrRes() receives a non-null response and sets
            // the flag.
            if (!alreadyActivate) {
                TrafficCenter.reportActivate();
            }

            // 6. 初始化 Util
            TcRuntime.init(context);

            // 7. 初始化 mtop 拦截器
            TcInterceptor.getInstance().init();

            // 8. 开启监听
            AppStatusMonitor.getInstance().startMonitor(context);

            ChannelLogEvent.init();
            TcLog.d("addMtopRequestHeader firstOpenTime:" + ActivateContext.getActivateTime(context));
            // Every mtop request then carries the stored activation time, as a string, under the
            // "firstOpenTime" header.
            SourcingInterceptor.addMtopRequestHeader("firstOpenTime", String.valueOf(ActivateContext.getActivateTime(context)));

            new FirebaseInstanceIdWorker(context).run();

            isInitialized = true;
        } catch (Exception e) {
            TrackMap trackMap = new TrackMap();
            trackMap.addMap("error", e.getMessage());
            MonitorTrackInterface.getInstance().track("TC_INIT_ERROR", trackMap);
        }
    }

    private static void onFirstLaunch(Application context) {
        FacebookUtil.logUnlockedEvent(context);
        new FacebookAttrHandler().attribute();
        new FirebasePropertiesWorker(context).run(null);

        // 1. 首次启动，生成 uuid，记录时间
        String activateUuid = UUID.randomUUID().toString();
        // The uuid and time are persisted first so that later launches, and reportActivate(), read
        // the same activation identity.
        long activateTime = System.currentTimeMillis();
        ActivateContext.saveActivateUuid(context, activateUuid);
        ActivateContext.saveActivateTime(context, activateTime);

        // 2. 保存 activate 广告记录起来（还未到上报阶段）
        sActivateAfId = ActivateAfId.getInstance();
        sActivateAfId.uuid = activateUuid;
        sActivateAfId.activateTime = activateTime;
        AfIdUtil.injectActivateAfId(sActivateAfId);
    }

    public static void registerAppLinksBizHandler(String action, IAppIndexingHandler handler) {
        LinksHandlerManager.register(action, handler);
    }

    private static void reportActivate() {
        TcLog.d("Report ACTIVATE");
        // Distinct from tcLaunchContext.launchTime, which holds the stored activation time; this
        // value comes from the current or newly started launch and is passed on for the
        // agent-match record.
        long launchTime = AttrSrcStore.currentOrBeginLaunch();
        final TcLaunchContext tcLaunchContext = new TcLaunchContext();
        tcLaunchContext.uuid = ActivateContext.getUuid(appContext);
        tcLaunchContext.launchTime = ActivateContext.getActivateTime(appContext);
        tcLaunchContext.flowType = "ACTIVATE";
        tcLaunchContext.flowInUrl = null;
        tcLaunchContext.startType = "COLD";

        TrackMap trackMap = new TrackMap();
        trackMap.addMap("launchTime", tcLaunchContext.launchTime);
        trackMap.addMap("uuid", tcLaunchContext.uuid);
        trackMap.addMap("isFirstLaunch", isFirstLaunch);
        MonitorTrackInterface.getInstance().track("ACTIVATE_ATTR_REPORT", trackMap);


        TcAttributionRecord.getInstance().recordAttributeStartTime("UGA_TC");

        // The report is sent only after the install-referrer worker calls back, and its response,
        // which may be null, is handed to handleAttrRes() with this context and launchTime.
        new InstallReferrerGotWorker().run(v -> new ActivateReportWorker(tcLaunchContext).run(res -> handleAttrRes(res, tcLaunchContext, launchTime)));

    }

    public static void saveAgentMatchIfPresent(AttrResponse res, String flowType,
                                                String uuid, long launchTime) {
        // Each missing piece (response, context or agent match) ends the call silently except the
        // context, which is logged.
        if (res == null) {
            return;
        }
        if (appContext == null) {
            TcLog.d("[AW_AGENT_MATCH] stage=response result=ignored reason=context_unavailable");
            return;
        }
        AttrResponse.AgentMatch agentMatch = res.getAgentMatch();
        if (agentMatch == null) {
            return;
        }
        // A null result means the install id in the agent match does not agree with the locally
        // stored one, so the match is rejected and nothing is saved.
        String installId = res.validatedAgentMatchInstallId(
                AppInstallInfo.getAppInstallId(appContext));
        if (installId == null) {
            TcLog.d("[AW_AGENT_MATCH] stage=response result=rejected reason=install_id_mismatch");
            return;
        }
        // Uses the same src fallback as handleAttrRes(): an empty response src is replaced by the
        // one parsed from the launch URL.
        String src = res.getSrc();
        if (TextUtils.isEmpty(src)) {
            src = TcUtil.parseSrcFromUrl(res.getLaunchUrl());
        }
        boolean stored = AgentMatchStore.save(appContext, installId, src,
                agentMatch.getAgentType(), agentMatch.getAutoSend(),
                agentMatch.getQuery(), flowType, uuid, launchTime);
        // The store reports whether it saved anything; only a successful save is logged.
        if (stored) {
            TcLog.d("[AW_AGENT_MATCH] stage=response result=stored flowType=" + flowType);
        }
    }
}
