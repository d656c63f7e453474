/*
 * Holds one call's timing and outcome as public mutable fields. The constructors set only the API
 * name, version and stream flag, so every other field starts at null, false or zero until
 * something fills it in.
 */
package com.alibaba.intl.android.mtop.statistic;

import mtopsdk.mtop.util.MtopStatistics;

/**
 * Timings and outcome of one mtop call, handed to the response monitors. Times are milliseconds.
 */
public class MtopStatisticData {
    public String apiName;
    public String apiVersion;
    public boolean isStream;

    public boolean success;
    public String retCode;
    public String retMsg;
    public String eagleId;
    public String serverRT;
    public String domain;

    public long totalTime;
    public long netTotalTime;
    public long waitExecuteTime;
    public long waitCallbackTime;
    public long buildParamsTime;
    public long computeSignTime;

    public long requestBuildTime;
    public long requestTime;
    public long responseParseTime;

    /**
     * Because the field is transient, Java serialization leaves it out. It holds the SDK's own
     * statistics object for the call.
     */
    public transient MtopStatistics originStatistics;

    public MtopStatisticData(String apiName, String apiVersion) {
        this(apiName, apiVersion, false);
    }

    public MtopStatisticData(String apiName, String apiVersion, boolean isStream) {
        this.apiName = apiName;
        this.apiVersion = apiVersion;
        this.isStream = isStream;
    }
}
