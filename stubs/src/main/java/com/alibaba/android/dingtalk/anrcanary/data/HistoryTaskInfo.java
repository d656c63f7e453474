// Stand-in for the ANR canary SDK's finished (or open aggregate) main-thread task: a TaskInfo with the part of
// an idle span counted as a coarse freeze. obtain() gives a fresh record, recycle() clears one.
package com.alibaba.android.dingtalk.anrcanary.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The short obtain opens a record with end index equal to start index; setEndInfo closes it, a
 * null stack list becoming empty and wallDuration reset to -1; the long obtain does both. copyFrom
 * copies the other's stack list into a new list.
 */
public class HistoryTaskInfo extends TaskInfo {
    private long coarseFreezeDuration;

    public HistoryTaskInfo() {
    }

    /** An open record: where a task (or an aggregate of tasks) starts. */
    public static HistoryTaskInfo obtain(long startTime, long startThreadTime, int startIndex, String messageStr) {
        HistoryTaskInfo info = new HistoryTaskInfo();
        info.startTime = startTime;
        info.startThreadTime = startThreadTime;
        info.startIndex = startIndex;
        info.endIndex = startIndex;
        info.messageStr = messageStr;
        return info;
    }

    public static HistoryTaskInfo obtain(long startTime, long endTime, long startThreadTime, long endThreadTime,
                                         int startIndex, int endIndex, TaskType type, String messageStr,
                                         List<StackTraceInfo> threadStackList) {
        HistoryTaskInfo info = obtain(startTime, startThreadTime, startIndex, messageStr);
        info.setEndInfo(endTime, endThreadTime, type, endIndex, threadStackList);
        return info;
    }

    public void setEndInfo(long endTime, long endThreadTime, TaskType type, int endIndex,
                           List<StackTraceInfo> threadStackList) {
        this.endTime = endTime;
        this.endThreadTime = endThreadTime;
        this.type = type;
        this.endIndex = endIndex;
        this.threadStackList = threadStackList == null ? Collections.<StackTraceInfo>emptyList() : threadStackList;
        this.wallDuration = -1;
    }

    public boolean isFreezeTask() {
        return type != null && type.isFreeze();
    }

    public long getCoarseFreezeDuration() {
        return coarseFreezeDuration;
    }

    public void setCoarseFreezeDuration(long coarseFreezeDuration) {
        this.coarseFreezeDuration = coarseFreezeDuration;
    }

    public void copyFrom(HistoryTaskInfo other) {
        messageStr = other.messageStr;
        startTime = other.startTime;
        startThreadTime = other.startThreadTime;
        endTime = other.endTime;
        endThreadTime = other.endThreadTime;
        startIndex = other.startIndex;
        endIndex = other.endIndex;
        type = other.type;
        threadStackList = new ArrayList<>(other.threadStackList);
        componentName = other.componentName;
        debugging = other.debugging;
        wallDuration = other.wallDuration;
        coarseFreezeDuration = other.coarseFreezeDuration;
    }

    public void recycle() {
        messageStr = null;
        startTime = startThreadTime = endTime = endThreadTime = 0;
        startIndex = endIndex = 0;
        type = null;
        threadStackList = Collections.emptyList();
        componentName = null;
        debugging = false;
        wallDuration = -1;
        coarseFreezeDuration = 0;
    }
}
