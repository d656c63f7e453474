// Stand-in for the ANR canary SDK's ANR record (a JSON bean): when it happened (the trace file's dated name)
// and when it was recorded (the time in ms), and the analysed reason.
package com.alibaba.android.dingtalk.anrcanary.data;

public class ANRInfo {
    private String anrTime;
    private long curTime;
    private long anrTimestamp;
    private ReasonInfo anrReasonInfo;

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
