// Stand-in for the ANR canary SDK's ANR record (a JSON bean): when it happened (the trace file's dated name)
// and when it was recorded (the time in ms), the analysed reason, and the main thread's recent, waiting
// and current tasks.
package com.alibaba.android.dingtalk.anrcanary.data;

import java.util.List;

public class ANRInfo {
    private String anrTime;
    private long curTime;
    private long anrTimestamp;
    private ReasonInfo anrReasonInfo;
    private List<HistoryTaskInfo> historyTaskInfoList;
    private List<PendingTaskInfo> pendingTaskInfoList;
    private RunningTaskInfo currentTaskInfo;

    public List<HistoryTaskInfo> getHistoryTaskInfoList() {
        return historyTaskInfoList;
    }

    public void setHistoryTaskInfoList(List<HistoryTaskInfo> historyTaskInfoList) {
        this.historyTaskInfoList = historyTaskInfoList;
    }

    public List<PendingTaskInfo> getPendingTaskInfoList() {
        return pendingTaskInfoList;
    }

    public void setPendingTaskInfoList(List<PendingTaskInfo> pendingTaskInfoList) {
        this.pendingTaskInfoList = pendingTaskInfoList;
    }

    public RunningTaskInfo getCurrentTaskInfo() {
        return currentTaskInfo;
    }

    public void setCurrentTaskInfo(RunningTaskInfo currentTaskInfo) {
        this.currentTaskInfo = currentTaskInfo;
    }

    public String getAnrTime() {
        return anrTime;
    }

    public void setAnrTime(String anrTime) {
        this.anrTime = anrTime;
    }

    public long getCurTime() {
        return curTime;
    }

    public void setCurTime(long curTime) {
        this.curTime = curTime;
    }

    public long getAnrTimestamp() {
        return anrTimestamp;
    }

    public void setAnrTimestamp(long anrTimestamp) {
        this.anrTimestamp = anrTimestamp;
    }

    public ReasonInfo getAnrReasonInfo() {
        return anrReasonInfo;
    }

    public void setAnrReasonInfo(ReasonInfo anrReasonInfo) {
        this.anrReasonInfo = anrReasonInfo;
    }
}
