/*
 * Fills a MtopStatisticData from a finished call's return code, message, response headers and the
 * SDK's MtopStatistics, then hands it to every registered MtopResponseMonitor. onMtopResponse
 * adapts a full MtopResponse, while stream callers pass the parts straight to
 * doMtopRequestMonitor. Monitors live in a lazily created synchronized static list. The dispatch
 * loop iterates a copy, so a monitor may register or unregister others from inside its callback.
 * Every Throwable is swallowed, so monitoring never throws into the network path.
 */
package com.alibaba.intl.android.mtop.monitor;

import com.alibaba.intl.android.mtop.statistic.MtopStatisticData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.util.MtopStatistics;
import mtopsdk.network.domain.NetworkStats;

/**
 * @Title: MtopRequestMonitor
 * @Description: mtop 请求的监控器
 */

public class MtopRequestMonitor {
    private static List<MtopResponseMonitor> sMtopResponseMonitors;

    /**
     * 回包监控器
     */
    public interface MtopResponseMonitor {
        void onResponseReturn(MtopStatisticData mtopStatisticData);
    }

    private static final String KEY_SRT = "s-rt";
    private static final String KEY_EAGLEID = "EagleEye-TraceId";

    public static void onMtopResponse(MtopStatisticData statisticData, MtopResponse mtopResponse) {
        try {
            if (statisticData == null || mtopResponse == null) {
                return;
            }
            // Must be set before the call because doMtopRequestMonitor reads success to choose
            // retMsg.
            statisticData.success = mtopResponse.isApiSuccess();
            doMtopRequestMonitor(statisticData, mtopResponse.getRetCode(), mtopResponse.getRetMsg(), mtopResponse.getHeaderFields(), mtopResponse.getMtopStat());
        } catch (Throwable e) {
        }
    }

    /**
     * 根据统计类型，承载统计数据，响应码，响应描述来进行监控操作
     *
     * @param mtopStatisticData 统计数据
     * @param retCode           响应码
     * @param retMsg            响应描述
     * @param headerFiled       响应头
     * @param statistics        mtop 原始统计
     */
    public static void doMtopRequestMonitor(MtopStatisticData mtopStatisticData, String retCode, String retMsg, Map<String, List<String>> headerFiled, MtopStatistics statistics) {
        try {
            mtopStatisticData.originStatistics = statistics;
            mtopStatisticData.retCode = retCode;
            // A successful call always reports "ok", whatever the server sent. A failed one keeps
            // the server message, and null becomes "" below, so monitors never see a null retMsg.
            if (mtopStatisticData.success) {
                mtopStatisticData.retMsg = "ok";
            } else {
                mtopStatisticData.retMsg = retMsg;
            }
            if (mtopStatisticData.retMsg == null) {
                mtopStatisticData.retMsg = "";
            }
            // If no monitor was ever registered, the method returns here. The header and timing
            // fields below are then left unfilled.
            List<MtopResponseMonitor> mtopResponseMonitors = sMtopResponseMonitors;
            if (mtopResponseMonitors == null) {
                return;
            }

            // The trace id is the first value of the EagleEye-TraceId header, or else of
            // x-eagleeye-id. Keys are matched exactly by Map.get, so a header with a different
            // case is not found.
            if (headerFiled != null && headerFiled.size() > 0) {
                String ekey = "x-eagleeye-id";
                List<String> traceIdList = headerFiled.get(KEY_EAGLEID);
                if (traceIdList != null && traceIdList.size() >= 1) {
                    mtopStatisticData.eagleId = traceIdList.get(0);
                } else {
                    traceIdList = headerFiled.get(ekey);
                    if (traceIdList != null && traceIdList.size() >= 1) {
                        mtopStatisticData.eagleId = traceIdList.get(0);
                    }
                }

                // The s-rt header value is stored as given and takes priority over the netStats
                // server time read below.
                List<String> serverTimeList = headerFiled.get(KEY_SRT);
                if (serverTimeList != null && serverTimeList.size() >= 1) {
                    mtopStatisticData.serverRT = serverTimeList.get(0);
                }
            }
            mtopStatisticData.originStatistics = statistics;
            if (statistics != null) {
                mtopStatisticData.totalTime = statistics.totalTime;
                mtopStatisticData.netTotalTime = statistics.netTotalTime;
                mtopStatisticData.waitExecuteTime = statistics.waitExecuteTime;
                mtopStatisticData.waitCallbackTime = statistics.waitCallbackTime;
                mtopStatisticData.buildParamsTime = statistics.buildParamsTime;
                mtopStatisticData.computeSignTime = statistics.computeSignTime;

                NetworkStats netStats = statistics.netStats;
                if (netStats != null) {
                    // mtopsdk.mtop.util.MtopStatistics 中netStats 不一定初始化
                    if (mtopStatisticData.serverRT == null && netStats.serverRT > 0) {
                        mtopStatisticData.serverRT = String.valueOf(netStats.serverRT);
                    }
                    // A domain the caller already set is kept; the SDK host only fills an empty
                    // one.
                    if (mtopStatisticData.domain == null && statistics.netStats.host != null) {
                        mtopStatisticData.domain = statistics.netStats.host;
                    }
                }
            }

            // Iterating a snapshot keeps concurrent register or unregister calls from breaking the
            // loop.
            for (MtopResponseMonitor mtopResponseMonitor : new ArrayList<MtopResponseMonitor>(mtopResponseMonitors)) {
                mtopResponseMonitor.onResponseReturn(mtopStatisticData);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Synchronized so that lazy list creation and the contains-then-add check cannot race with
     * another registration. A duplicate or null monitor is ignored.
     */
    public static synchronized void registerMtopResponseMonitor(MtopResponseMonitor mtopResponseMonitor) {
        if (mtopResponseMonitor == null) {
            return;
        }
        List<MtopResponseMonitor> mtopResponseMonitors = sMtopResponseMonitors;
        if (mtopResponseMonitors == null) {
            mtopResponseMonitors = Collections
                    .synchronizedList(new ArrayList<MtopResponseMonitor>());
            sMtopResponseMonitors = mtopResponseMonitors;
        } else if (mtopResponseMonitors.contains(mtopResponseMonitor)) {
            return;
        }
        mtopResponseMonitors.add(mtopResponseMonitor);
    }

    /**
     * Not synchronized. The synchronizedList itself guards the remove, and before any registration
     * this is a no-op.
     */
    public static void unregisterMtopResponseMonitor(MtopResponseMonitor mtopResponseMonitor) {
        if (mtopResponseMonitor == null) {
            return;
        }
        List<MtopResponseMonitor> mtopResponseMonitors = sMtopResponseMonitors;
        if (mtopResponseMonitors == null) {
            return;
        }
        mtopResponseMonitors.remove(mtopResponseMonitor);
    }

    private MtopRequestMonitor() {

    }
}
