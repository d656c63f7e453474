/*
 * Reports the traffic of one request as a SingleFlowStatistic: the lazily created singleton
 * registers that statistic type with StatsDispatcher when built, and commitSingleFlow normalizes
 * its inputs into one record and commits it there.
 */
package unnamed;

import android.text.TextUtils;

import com.taobao.analysis.stat.SingleFlowStatistic;

/**
 * 上报单条请求的流量信息.
 */
public class SingleFlowReporter {
    public static final String TAG = "NWAnalysis.SingleFlow";
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance, so
     * getInstance creates only one and registers the statistic once.
     */
    public static volatile SingleFlowReporter instance;

    public SingleFlowReporter() {
        StatsDispatcher.getInstance().register(SingleFlowStatistic.class);
    }

    public static SingleFlowReporter getInstance() {
        if (instance == null) {
            synchronized (SingleFlowReporter.class) {
                if (instance == null) {
                    instance = new SingleFlowReporter();
                }
            }
        }
        return instance;
    }

    public void commitSingleFlow(String key, boolean isSuccess, String netType, String errorReason, String originBizType, String statusCode, long requestDateSize, long responseDataSize) {

        // A request that moved no bytes in either direction produces no record.
        if (requestDateSize == 0 && responseDataSize == 0) {
            return;
        }
        String module, monitorPoint;
        // An empty key falls back to module other with no monitor point; otherwise the first split
        // part is the module and the second, if present, the monitor point, so parts [a, b] give
        // module a and point b.
        if (TextUtils.isEmpty(key)) {
            module = "other";
            monitorPoint = null;
        } else {
            String[] mNames = StatisticsUtils.splitKey(key);
            module = mNames[0];
            monitorPoint = mNames.length >= 2 ? mNames[1] : null;
        }

        // errorReason 长度不小于 128 时进行截断处理
        if (!TextUtils.isEmpty(errorReason)) {
            if (errorReason.length() >= 128) {
                errorReason = StatisticsUtils.truncate(errorReason);
            }
        } else {
            // Null or empty reasons are stored as null.
            errorReason = null;
        }
        String bizType;
        // With no business type given, the module name stands in for it.
        if (TextUtils.isEmpty(originBizType)) {
            bizType = module;
        } else {
            bizType = originBizType;
        }

        boolean debugEnabled = StatisticsUtils.debugEnabled;
        SingleFlowStatistic singleFlowStatistic = new SingleFlowStatistic(module, monitorPoint, isSuccess, netType, errorReason, bizType, statusCode, requestDateSize, responseDataSize);
        StatsDispatcher.getInstance().commitStat(singleFlowStatistic);
    }

}
