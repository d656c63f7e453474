/*
 * Base worker that sends one attribution request built from a launch context and returns the
 * AttrResponse. doWork builds the AttrParam once through generateAttrParam, which draws device
 * data from TcDeviceContext. Before each attempt it tries to fill a missing oaid from TcOaidStore,
 * then calls TcBiz attribution. A null response is retried recursively with growing sleeps. The
 * parameters, retry count and last response are kept in fields shared by those recursive calls.
 * Timing, oaid state and errors are reported through MonitorTrackInterface.
 */
package com.alibaba.intl.android.tc.worker;

import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.tc.TrafficCenter;
import com.alibaba.intl.android.tc.appsflyer.AppsFlyerManager;
import com.alibaba.intl.android.tc.attribution.huawei.HuaweiInstallReferrer;
import com.alibaba.intl.android.tc.attribution.sdk.biz.AttrParam;
import com.alibaba.intl.android.tc.attribution.sdk.biz.AttrResponse;
import com.alibaba.intl.android.tc.attribution.sdk.biz.TcBiz;
import com.alibaba.intl.android.tc.debug.TcLog;
import com.alibaba.intl.android.tc.flowin.TcDeviceContext;
import com.alibaba.intl.android.tc.flowin.TcLaunchContext;
import com.alibaba.intl.android.tc.flowin.TcOaidStore;
import com.alibaba.intl.android.tc.util.TcAttributionRecord;
import com.alibaba.intl.android.tc.util.TcUtil;

import unnamed.PreferenceHelper;

public abstract class ReportWorker extends Worker<AttrResponse> {
    // 4次，总耗时19s
    private final int[] RETRY_INTERVAL = {1000, 3000, 5000, 10000};
    /**
     * Indexes RETRY_INTERVAL and counts the retries done. 0 marks the first attempt, which is the
     * only one that builds mAttrParam. With four intervals there are at most five requests.
     */
    private int retryTimes = 0;
    private AttrParam mAttrParam;
    /**
     * Every attempt writes this field, so the outermost doWork returns whatever the deepest retry
     * stored.
     */
    private AttrResponse mAttrResponse;
    public final TcLaunchContext mTcLaunchContext;

    /**
     * Read from TrafficCenter when the worker is constructed, not when it runs.
     */
    public final Context appContext = TrafficCenter.appContext;

    public ReportWorker(TcLaunchContext context) {
        mTcLaunchContext = context;
    }

    /**
     * 延迟补填 oaid：参数中 oaid 为空时再从存储里 peek 一次，
     * 拿到了就并入当前请求参数。
     *
     * @return true 表示本次从存储里补填了 oaid（即参数里此前为空）
     */
    private boolean fillLateOaid(AttrParam attrParam) {
        if (attrParam == null || !TextUtils.isEmpty(attrParam.oaid)) {
            // 参数为空或已有 oaid，无需补填
            return false;
        }
        String oaid = TcOaidStore.peek();
        if (TextUtils.isEmpty(oaid)) {
            // 仍然拿不到
            return false;
        }
        // Also stored back into TcDeviceContext, so later parameter builds read the oaid directly
        // and return early here.
        TcDeviceContext.oaid = oaid;
        attrParam.oaid = oaid;
        TcLog.d("ReportWorker: late oaid filled, retryTimes:" + retryTimes);
        return true;
    }

    /**
     * oaid 状态埋点，仅国内包上报。
     * source：inTime-及时拿到 / late-生成参数时补上 / lateBeforeRequest-发请求前补上 / miss-始终未拿到。
     */
    private void trackOaidState(AttrParam attrParam, String source) {
        if (!SourcingBase.getInstance().getRuntimeContext().isAccioCnApp()) {
            return; //全球包不需要埋点
        }
        TrackMap oaidTrackMap = new TrackMap();
        oaidTrackMap.addMap("source", source);
        oaidTrackMap.addMap("flowType", attrParam.flowType);
        oaidTrackMap.addMap("isFirstLaunchReport", attrParam.isFirstLaunchReport);
        oaidTrackMap.addMap("costMs", TcOaidStore.costMs());
        String failReason = TcOaidStore.failReason();
        // A null fail reason is sent as an empty string.
        oaidTrackMap.addMap("failReason", failReason == null ? "" : failReason);
        oaidTrackMap.addMap("attempts", String.valueOf(TcOaidStore.attempts()));
        MonitorTrackInterface.getInstance().trackEvent("attribution_oaid_state", oaidTrackMap);
    }

    public AttrParam generateAttrParam(TcLaunchContext tcLaunchContext, Context context) {
        AttrParam attrParam = new AttrParam();

        // Device data is initialised lazily on the first build if it is not already complete.
        if (!TcDeviceContext.isInitCompleted) {
            TcDeviceContext.init(context);
        }

        // The referrer is resolved only while it is empty and is cached in TcDeviceContext. Huawei
        // devices try the Huawei install referrer first, and a value that is still empty falls
        // back to the one saved under _sp_referrer_key.
        if (TextUtils.isEmpty(TcDeviceContext.installReferrer)) {
            if (TcUtil.isHuaweiDevice()) {
                TcDeviceContext.installReferrer = HuaweiInstallReferrer.getReferrer(context);
            }
            if (TextUtils.isEmpty(TcDeviceContext.installReferrer)) {
                TcDeviceContext.installReferrer = PreferenceHelper.getString2(context, "_sp_referrer_key");
            }
        }

        String flowType = tcLaunchContext.flowType;
        // Example: uuid abc and launchTime 1700 give startId abc_1700.
        attrParam.startId = tcLaunchContext.uuid + "_" + tcLaunchContext.launchTime;
        attrParam.flowType = tcLaunchContext.flowType;
        attrParam.startType = tcLaunchContext.startType;
        attrParam.referrer = tcLaunchContext.flowInUrl;

        // Only LINK launches have src and the raw query parsed out of the flow-in URL.
        if ("LINK".equals(flowType)) {
            attrParam.src = TcUtil.parseSrcFromUrl(tcLaunchContext.flowInUrl);
            attrParam.query = TcUtil.parseRawLinkQuery(tcLaunchContext.flowInUrl);
        }

        // 启动的触发时间
        attrParam.launchTime = tcLaunchContext.launchTime;
        attrParam.adId = TcDeviceContext.adId;
        attrParam.lat = TcDeviceContext.isLimitAdTrackingEnabled;
        attrParam.umidToken = TcDeviceContext.umidToken;
        attrParam.uaToken = TcDeviceContext.uaToken;
        attrParam.uuid = tcLaunchContext.uuid;
        attrParam.androidId = TcDeviceContext.androidId;
        // Checked before fillLateOaid so the source below can tell an oaid present from the start
        // from one filled late.
        boolean oaidMissing = TextUtils.isEmpty(TcDeviceContext.oaid);
        attrParam.oaid = TcDeviceContext.oaid;

        fillLateOaid(attrParam);

        attrParam.appInstallTimestamp = String.valueOf(TcDeviceContext.appFirstInstallTime);
        attrParam.installReferrer = TcDeviceContext.installReferrer;
        attrParam.appInstallId = TcDeviceContext.appInstallId;
        attrParam.deviceInfo = TcDeviceContext.deviceInfo;
        // deviceInfo refers to the same object as TcDeviceContext.deviceInfo, so this run time is
        // also written into the shared device info.
        attrParam.deviceInfo.systemRunTime = String.valueOf(SystemClock.elapsedRealtime());

        attrParam.sessionId = tcLaunchContext.utSessionId;
        attrParam.sessionStep = tcLaunchContext.utSessionStep;

        attrParam.isFirstLaunchReport = TrafficCenter.isFirstLaunch;

        // The AppsFlyer id is requested only outside the CN app. A failure is logged and leaves
        // afuid unset.
        if (!SourcingBase.getInstance().getRuntimeContext().isAccioCnApp()) { //仅国际请求afuid
            try {
                String gInstanceId = AppsFlyerManager.getInstance().getAppsFlyerId(context);
                if (!TextUtils.isEmpty(gInstanceId)) {
                    attrParam.afuid = gInstanceId;
                    TcLog.d("ReportWorker: set afuid = " + gInstanceId);
                }
            } catch (Throwable ignore) {
                TcLog.d("ReportWorker: get afuid failed: " + ignore.getMessage());
            }
        }

        // Example: oaid present in TcDeviceContext gives inTime; empty there but then found in
        // TcOaidStore gives late; found neither time gives miss.
        String oaidSource = !oaidMissing ? "inTime"
                : (!TextUtils.isEmpty(attrParam.oaid) ? "late" : "miss");
        trackOaidState(attrParam, oaidSource);
        return attrParam;
    }

    @Override
    public AttrResponse doWork() {
        // Without a launch context there is nothing to report, so a monitor event is sent and null
        // is returned.
        if (mTcLaunchContext == null) {
            MonitorTrackInterface.getInstance().trackEvent("attribution_report_task_context_null", new TrackMap());
            TcLog.d("LaunchReportWorker: Should set launch params!!!");
            return null;
        }
        try {
            //只有第一次生成AttrParam， 后续是重试进来
            if (retryTimes == 0) {
                //请求参数只生成一次，后面重试复用
                mAttrParam = generateAttrParam(mTcLaunchContext, appContext);
                TcAttributionRecord.getInstance().recordMtopWorkTime("UGA_TC");
            }
            // 每次发请求前再补一次 oaid
            if (fillLateOaid(mAttrParam)) {
                trackOaidState(mAttrParam, "lateBeforeRequest");
            }

            long startTime = SystemClock.uptimeMillis();
            TcLog.d("[AW_AGENT_MATCH] stage=request"
                            + " flowType=" + mTcLaunchContext.flowType
                            + " retry=" + (retryTimes > 0 ? "yes" : "no")
            );
            mAttrResponse = TcBiz.getInstance().attribution(mAttrParam);
            // Retries only on a null response. retryTimes 0 to 3 sleep 1000, 3000, 5000 and 10000
            // ms before recursing. The recursive return value is ignored because the nested call
            // updates mAttrResponse and retryTimes.
            if (mAttrResponse == null && retryTimes < RETRY_INTERVAL.length) {
                Thread.sleep(RETRY_INTERVAL[retryTimes]);
                retryTimes++;
                doWork(); //递归重试
            }
            // Each nesting level reports its own timing. An outer level's apiSpentTime includes
            // the sleeps and the nested attempts, and every level reports the final retryTimes.
            long endTime = SystemClock.uptimeMillis();
            TrackMap trackMap = new TrackMap();
            trackMap.addMap("flowType", mTcLaunchContext.flowType);
            trackMap.addMap("apiSpentTime", endTime - startTime + "");
            trackMap.addMap("retryTimes", retryTimes + "");
            trackMap.addMap("response", mAttrResponse != null ? mAttrResponse.getChannel() : "");
            MonitorTrackInterface.getInstance().trackTiming("LaunchReportWorkerRequest", trackMap);
            return mAttrResponse;
        } catch (Exception exception) {
            TrackMap trackMap = new TrackMap();
            trackMap.addMap("flowType", mTcLaunchContext.flowType);
            trackMap.addMap("uuid", mTcLaunchContext.uuid);
            trackMap.addMap("exception", exception.getMessage());
            MonitorTrackInterface.getInstance().trackEvent("LaunchReportWorkerError", trackMap);
            TcLog.d("[AW_AGENT_MATCH] stage=request result=failed"
                            + " flowType=" + mTcLaunchContext.flowType
                            + " errorType=" + exception.getClass().getSimpleName()
            );
        }
        return null;
    }
}
