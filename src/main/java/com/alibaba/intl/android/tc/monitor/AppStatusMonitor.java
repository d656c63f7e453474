/*
 * Tracks whether the app is in the foreground by counting started activities through activity
 * lifecycle callbacks. On each switch to the foreground it builds a launch context and reports it
 * for attribution. startMonitor must be called first to register the callbacks. After that,
 * onActivityCreated may capture a push or link context, the first onActivityStarted after a
 * background period runs onSwitchForeground, and onActivityStopped schedules a delayed task that
 * clears the foreground flag once no activity is started. Each report is tied to a launch token
 * from AttrSrcStore, and its response only saves the agent match and the fallback source while
 * that token is still the current launch.
 */
package com.alibaba.intl.android.tc.monitor;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.analytics.utils.StringUtils;
import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.tc.TrafficCenter;
import com.alibaba.intl.android.tc.attribution.AgentMatchStore;
import com.alibaba.intl.android.tc.attribution.AttrSrcStore;
import com.alibaba.intl.android.tc.attribution.FallbackAttrSrcStore;
import com.alibaba.intl.android.tc.attribution.sdk.biz.AttrResponse;
import com.alibaba.intl.android.tc.cookie.PaidAdCookie;
import com.alibaba.intl.android.tc.debug.TcLog;
import com.alibaba.intl.android.tc.flowin.ActivateAfId;
import com.alibaba.intl.android.tc.flowin.AfIdUtil;
import com.alibaba.intl.android.tc.flowin.TcLaunchContext;
import com.alibaba.intl.android.tc.flowin.TcRuntime;
import com.alibaba.intl.android.tc.util.TcTracker;
import com.alibaba.intl.android.tc.util.TcUtil;
import com.alibaba.intl.android.tc.worker.LaunchReportWorker;
import com.alibaba.intl.android.tc.worker.SessionIdWorker;
import com.ta.audid.utils.TaskExecutor;
import com.ta.utdid2.device.UTDevice;

import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;

import unnamed.ActivityPlayBackManager;
import unnamed.DeviceUtils;

public class AppStatusMonitor {

    /**
     * Created lazily by getInstance and shared by all callers.
     */
    private static AppStatusMonitor sInstance;
    /**
     * Count of activities started but not yet stopped. Zero means none is visible, which starts
     * the background delay in onActivityStopped.
     */
    private volatile int mActivitiesActive = 0;
    /**
     * Context for the next foreground switch. It is set by onActivityCreated for push or link
     * activities, then consumed and reset to null in onSwitchForeground.
     */
    private TcLaunchContext mTcLaunchContext;
    private TcLaunchContext mLastTcLaunchContext;
    /**
     * Lets the startup-activity check run only for the first activity created while none is
     * started.
     */
    private boolean mCheckStartupActivity = true;

    private boolean mIsInForeground = false;

    /**
     * Pending NotInForegroundRunnable, cancelled when any activity starts before it runs.
     */
    private ScheduledFuture<?> mApplicationStatusScheduledFuture = null;

    /**
     * Runs on the TaskExecutor after the background delay and only clears the foreground flag,
     * and only while no activity is started.
     */
    public class NotInForegroundRunnable implements Runnable {
        @Override
        public void run() {
            synchronized (mApplicationStatusLockObj) {
                if (mActivitiesActive == 0) {
                    mIsInForeground = false;
                }
            }
        }

        private NotInForegroundRunnable() {
        }
    }

    private final Object mApplicationStatusLockObj = new Object();
    private final Object mAppStatusCallbacksLockObj = new Object();
    /**
     * Counts foreground switches: 1 for the cold start, then one more for each later return to the
     * foreground.
     */
    private long mSwitchForegroundTime = 0;

    /**
     * True until the first onSwitchForeground ends, whether it succeeds or fails. It picks the
     * COLD or HOT start type and how the launch token is obtained.
     */
    private boolean isColdStart = true;
    private boolean isFirstCreateActivity = true;

    /**
     * Synchronized so callers on different threads get the same instance.
     */
    public static synchronized AppStatusMonitor getInstance() {
        if (sInstance == null) {
            sInstance = new AppStatusMonitor();
        }
        return sInstance;
    }

    /**
     * Joins the utdid, the mtop appkey and the current millis with underscores. Returns null when
     * either id is empty.
     */
    private static String getSessionId() {
        String mtopAppkey = SourcingBase.getInstance().getRuntimeContext().getMtopAppkey();
        String uuid = UTDevice.getUtdid(SourcingBase.getInstance().getApplicationContext());
        if (!StringUtils.isEmpty(mtopAppkey) && !StringUtils.isEmpty(uuid)) {
            return uuid + "_" + mtopAppkey + "_" + System.currentTimeMillis();
        }
        return null;
    }

    private final Application.ActivityLifecycleCallbacks mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            // Check if the startup activity is right
            if (mActivitiesActive == 0 && mCheckStartupActivity) {
                // Cleared before the check so it runs once, even when the check below throws.
                mCheckStartupActivity = false;
                RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
                // Only debug, https-hook or monkey runs crash on a wrong first activity. An empty
                // expected activity name turns the check off.
                if (runtimeContext.isDebug() || runtimeContext.isHttpsHook() || runtimeContext.isMonkeyEnable()) {
                    if (!TextUtils.isEmpty(ActivityPlayBackManager.getInstance().getActivityName()) && !ActivityPlayBackManager.getInstance().isStartupActivity(activity)) {
                        throw new RuntimeException(String.format("the startup activity should be %s, but here is the %s, please check this lifecycle callback is executed after StartupActivity open or contact @dev-owner ",
                                ActivityPlayBackManager.getInstance().getActivityName(), activity.getClass().toString()));
                    }
                }
            }
            // Tracks the first created activity only once per process.
            if (isFirstCreateActivity) {
                TcTracker.trackStartupFirstActivity(activity);
                isFirstCreateActivity = false;
            }
            // A push or link activity replaces any pending context. onSwitchForeground repeats
            // this check for the activity it receives.
            if (TcUtil.isFromPush(activity) || TcUtil.isFromLink(activity)) {
                mTcLaunchContext = TcUtil.createLaunchContext(activity);
            }
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            TcLog.d("onActivityStarted:" + activity);
            // Cancels the pending background check, so returning within its delay does not clear
            // the foreground flag after this start.
            clearApplicationStatusCheckExistingTimer();
            boolean switchForeground;
            // The count, the flag read and the flag write happen under one lock. Only the first
            // start after a background period sees switchForeground true. For example, activity A
            // starts and sees the flag false, so it switches; activity B then starts and sees it
            // true.
            synchronized (mApplicationStatusLockObj) {
                mActivitiesActive++;
                switchForeground = !mIsInForeground;
                mIsInForeground = true;
            }
            if (switchForeground) {
                // Serializes onSwitchForeground, since it mutates shared launch state.
                synchronized (mAppStatusCallbacksLockObj) {
                    onSwitchForeground(activity);
                }
            }
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            // Has to be overridden
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
            // Has to be overridden
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            // Going from A to B normally starts B before A stops, so the count goes 1, 2, 1 and no
            // timer is set. Only reaching zero schedules the 5000 ms check.
            mActivitiesActive--;
            if (mActivitiesActive == 0) {
                clearApplicationStatusCheckExistingTimer();
                mApplicationStatusScheduledFuture = TaskExecutor.getInstance().schedule(null, new NotInForegroundRunnable(), 5000);
            }
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            // Has to be overridden
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            // Has to be overridden
        }
    };

    /**
     * cancel(true) may interrupt a running check. The reference is kept, so cancelling it again
     * later does nothing.
     */
    private void clearApplicationStatusCheckExistingTimer() {
        synchronized (mApplicationStatusLockObj) {
            if (mApplicationStatusScheduledFuture != null) {
                mApplicationStatusScheduledFuture.cancel(true);
            }
        }
    }

    private AppStatusMonitor() {
    }

    /**
     * Null until the first foreground switch completes.
     */
    public TcLaunchContext getLastTcLaunchContext() {
        return mLastTcLaunchContext;
    }

    private void onSwitchForeground(@NonNull Activity activity) {
        TcLog.d("onSwitchForeground is code start:" + isColdStart);
        try {
            mSwitchForegroundTime = mSwitchForegroundTime + 1L;
            // A cold start uses the current launch token, or begins one if none exists. Each hot
            // start begins a new launch, so responses holding an earlier token fail
            // isCurrentLaunch later.
            long token = isColdStart ? AttrSrcStore.currentOrBeginLaunch() : AttrSrcStore.beginLaunch();
            if(TcUtil.isFromLink(activity) || TcUtil.isFromPush(activity)){
                mTcLaunchContext = TcUtil.createLaunchContext(activity);
            }
            // With no push or link context, the launch is reported as a plain LAUNCH and any
            // stored link source is cleared.
            if (mTcLaunchContext == null) {
                TcLog.d("Report LAUNCH");
                AttrSrcStore.clearLinkSrc();
                mTcLaunchContext = new TcLaunchContext();
                mTcLaunchContext.flowType = "LAUNCH";
                mTcLaunchContext.flowInUrl = null;
            }
            mTcLaunchContext.uuid = UUID.randomUUID().toString();
            mTcLaunchContext.startType = isColdStart ? "COLD" : "HOT";
            mTcLaunchContext.launchTime = System.currentTimeMillis();
            mTcLaunchContext.utSessionStep = TcUtil.getUtStep();
            mTcLaunchContext.activity = activity.getLocalClassName();
            // Registers the uuid and token before the report is sent, so the agent-match response
            // can be tied to this link launch.
            if ("LINK".equals(mTcLaunchContext.flowType)) {
                AgentMatchStore.beginLinkRequest(mTcLaunchContext.uuid, token);
            }
            // The report gets a clone, because this context is reset to null below while the
            // report is still running.
            reportLaunch(mTcLaunchContext.clone(), token);
            ActivateAfId activateAfId;
            // On the first launch with an activation id, that id is injected. Otherwise only
            // pull-up or cold-start launches inject the context's id.
            if (TrafficCenter.isFirstLaunch && (activateAfId = TrafficCenter.sActivateAfId) != null) {
                activateAfId.activity = activity.getLocalClassName();
                AfIdUtil.injectActivateAfId(TrafficCenter.sActivateAfId);
            } else if (mTcLaunchContext.isPullUp() || isColdStart) {
                AfIdUtil.injectAfId(mTcLaunchContext);
            }

            TcTracker.trackSwitchForeground(mTcLaunchContext, activity, isColdStart, mSwitchForegroundTime);

            // Keeps a copy for getLastTcLaunchContext and clears the working context, so the next
            // switch starts fresh.
            mLastTcLaunchContext = mTcLaunchContext.clone();
            isColdStart = false;
            mTcLaunchContext = null;
        } catch (Exception e) {
            TcLog.d("onSwitchForeground failed:" + e);
            isColdStart = false;
            mTcLaunchContext = null;
        }
    }

    /**
     * Reports at once with the current session id, even when it is empty. When it is empty,
     * SessionIdWorker reports again with the id it obtains, so two reports go out for one launch.
     */
    private void reportLaunch(TcLaunchContext info, long token) {
        String utSessionId = DeviceUtils.getUtsid2();
        reportLaunchWithSid(utSessionId, info, token);
        if (TextUtils.isEmpty(utSessionId)) {
            new SessionIdWorker().run(sid -> reportLaunchWithSid(sid, info, token));
        }
    }

    /**
     * Sends a monitor event and stores the session id globally and on the context. It then runs
     * LaunchReportWorker, whose response goes to handleAttrResponse with the same context and
     * token.
     */
    private void reportLaunchWithSid(String utSessionId, TcLaunchContext info, long token) {
        TrackMap map = new TrackMap();
        map.addMap("flowType", info.flowType);
        map.addMap("referrer", info.flowInUrl);
        map.addMap("utSid", utSessionId);
        MonitorTrackInterface.getInstance().sendCustomEvent("attribution_report_task_send", map);
        TcRuntime.utSessionId = utSessionId;
        info.utSessionId = utSessionId;
        new LaunchReportWorker(info).run(response -> handleAttrResponse(response, info, token));
    }

    private void handleAttrResponse(AttrResponse response, TcLaunchContext info, long token) {
        // Evaluated once, so every later step uses the same view of whether this launch is still
        // current.
        boolean currentLaunch = AttrSrcStore.isCurrentLaunch(token);
        TcLog.d("[AW_AGENT_MATCH] stage=response flowType=" + (info == null ? "unknown" : info.flowType)
                + " response=" + (response != null ? "yes" : "no")
                + " match=" + (response != null && response.getAgentMatch() != null ? "yes" : "no")
                + " current=" + (currentLaunch ? "yes" : "no"));
        // LINK responses are always tracked and their cookie set, even when stale. Only the agent
        // match below needs the current launch.
        if (response != null && info != null && "LINK".equals(info.flowType)) {
            TrackMap map = new TrackMap();
            map.addMap("traceId", response.getTraceId());
            map.addMap("apiVersion", response.getApiVersion());
            map.addMap("url", info.flowInUrl);
            map.addMap("channel", response.getChannel());
            map.addMap("trafficSceneType", response.getTrafficSceneType());
            MonitorTrackInterface.getInstance().sendCustomEvent("RMKT_LINK_ATTR", map);
            PaidAdCookie.addCookie(response.getChannel(), response);
        }
        if (response != null && currentLaunch && info != null && "LINK".equals(info.flowType)) {
            TrafficCenter.saveAgentMatchIfPresent(response, info.flowType, info.uuid, token);
        }
        if (response != null) {
            AttrSrcStore.saveLinkSrcIfCurrentLaunch(response.getSrc(), token);
        }
        // Runs even for a null response, where it returns early. The member layer is then notified
        // in every case.
        holdFallbackAttributeSrcIfNeed(response, token);
        MemberInterface.getInstance().onAttrResponseHandled();
    }

    /**
     * Returns without saving on a null response, an empty source, a stale token or a missing
     * application. Any throwable is logged and swallowed.
     */
    private void holdFallbackAttributeSrcIfNeed(AttrResponse response, long token) {
        try {
            if (response == null || TextUtils.isEmpty(response.getSrc())) {
                return;
            }
            if (!AttrSrcStore.isCurrentLaunch(token)) {
                TcLog.d("drop stale fallback src:" + response.getSrc() + " token:" + token);
                return;
            }
            Application application = SourcingBase.getInstance().getApplicationContext();
            if (application == null) {
                return;
            }
            FallbackAttrSrcStore.save(application, response.getSrc());
            // Local broadcast, so only receivers inside this process learn the fallback source is
            // ready.
            LocalBroadcastManager.getInstance(application)
                    .sendBroadcast(new Intent("com.alibaba.intl.android.tc.action.FALLBACK_ATTRIBUTE_SRC_READY"));
        } catch (Throwable t) {
            TcLog.d("hold fallback attribute src failed:" + t);
        }
    }

    /**
     * A null application is ignored. Calling this twice registers the same callbacks twice, so
     * every lifecycle event would be counted twice.
     */
    public void startMonitor(Application application) {
        if (application == null) {
            return;
        }
        application.registerActivityLifecycleCallbacks(mLifecycleCallbacks);
    }
}
