/*
 * Wraps an IMtopStreamListener, forwarding every stream callback while timing the request's phases
 * into a MtopStatisticData that goes to MtopRequestMonitor when the stream ends. The expected call
 * order is onStreamRequestStart, then onStreamRequestBuildFinish with the same request,
 * onReceiveData for each chunk, and finally onFinish or onError. All times are in milliseconds
 * from SystemClock.elapsedRealtime. State is per request, so obtain returns a fresh instance each
 * time.
 */
package com.alibaba.intl.android.mtop.statistic;

import android.os.SystemClock;

import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.monitor.MtopRequestMonitor;
import com.taobao.tao.stream.IMtopStreamListener;

import mtopsdk.mtop.domain.BaseOutDo;

import unnamed.MtopStreamError;
import unnamed.MtopStreamEvent;
import unnamed.MtopStreamFinish;
import unnamed.MtopStreamResponse;

/**
 * Stream调用的统计监控
 */

public class StatisticMtopStreamListener implements IMtopStreamListener {
    /**
     * Compared by reference in onStreamRequestBuildFinish to ignore build events from another
     * request.
     */
    private MtopRequestWrapper request;

    /**
     * 开始时间：系统启动时间:SystemClock.elapsedRealtime()
     */
    private long startTime;

    /**
     * 数据接收时间
     */
    private long receiveTimestamp = -1;

    /**
     * Stays null until onStreamRequestStart runs, and the timing steps skip their updates while it
     * is null.
     */
    private MtopStatisticData mtopStatisticData;

    private final IMtopStreamListener originalListener;

    private StatisticMtopStreamListener(IMtopStreamListener listener) {
        this.originalListener = listener;
    }

    public static StatisticMtopStreamListener obtain(IMtopStreamListener listener) {
        return new StatisticMtopStreamListener(listener);
    }

    public void onStreamRequestStart(MtopRequestWrapper request) {
        this.request = request;
        this.mtopStatisticData = new MtopStatisticData(request.getApiName(), request.getApiVersion(), true);
        this.startTime = SystemClock.elapsedRealtime();
    }

    public void onStreamRequestBuildFinish(MtopRequestWrapper request) {
        // A different request object, even an equal one, gets no build time recorded.
        if (this.request != request) {
            return;
        }
        if (this.mtopStatisticData != null) {
            mtopStatisticData.requestBuildTime = SystemClock.elapsedRealtime() - startTime;
        }
    }

    private void doStreamRequestFinish(boolean isSuccess, MtopStreamEvent event) {
        try {
            // Parse time runs from the last received chunk to the end of the stream. For example,
            // with the last chunk at 1500 and finish at 1520 it is 20. A value of -1 means no data
            // arrived, so it is not set.
            if (mtopStatisticData != null && receiveTimestamp != -1) {
                mtopStatisticData.responseParseTime = SystemClock.elapsedRealtime() - receiveTimestamp;
            }
            mtopStatisticData.success = isSuccess;
            // Monitors are notified only when the event carries SDK statistics; otherwise only
            // success is recorded.
            if (event != null && event.statistics != null) {
                MtopRequestMonitor.doMtopRequestMonitor(mtopStatisticData, event.retCode, event.retMsg, event.headers, event.statistics);
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onReceiveData(MtopStreamResponse response, BaseOutDo baseOutDo, int requestId, Object opaque) {
        if (mtopStatisticData != null) {
            // Each chunk overwrites both values, so requestTime spans from start to the latest
            // chunk. For example, start 1000 and chunks at 1300 and 1450 give 300 and then 450.
            receiveTimestamp = SystemClock.elapsedRealtime();
            mtopStatisticData.requestTime = receiveTimestamp - startTime;
        }
        if (originalListener != null) {
            originalListener.onReceiveData(response, baseOutDo, requestId, opaque);
        }
    }

    @Override
    public void onFinish(MtopStreamFinish mtopStreamFinish, int requestId, Object opaque) {
        // The wrapped listener runs first. If it throws, doStreamRequestFinish is not reached and
        // no statistics are reported.
        if (originalListener != null) {
            originalListener.onFinish(mtopStreamFinish, requestId, opaque);
        }
        this.doStreamRequestFinish(true, mtopStreamFinish);
    }

    @Override
    public void onError(MtopStreamError mtopStreamError, int requestId, Object opaque) {
        if (originalListener != null) {
            originalListener.onError(mtopStreamError, requestId, opaque);
        }
        // Reports the same statistics path as onFinish but with success false, so monitors receive
        // the error's code and message.
        this.doStreamRequestFinish(false, mtopStreamError);
    }
}
