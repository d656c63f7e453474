// Stand-in for the ANR canary SDK's record of the task the main thread is in when dumped: a TaskInfo up to
// now, with the main thread's stack at that moment.
package com.alibaba.android.dingtalk.anrcanary.data;

import java.util.List;

public class RunningTaskInfo extends TaskInfo {
    private StackTraceInfo curStackTraceInfo;

    public RunningTaskInfo() {
    }

    public RunningTaskInfo(long startTime, long startThreadTime, long endTime, int index, TaskType type,
                           String messageStr, boolean debugging, List<StackTraceInfo> threadStackList,
                           StackTraceInfo curStackTraceInfo) {
        super(messageStr);
        this.startTime = startTime;
        this.startThreadTime = startThreadTime;
        this.endTime = endTime;
        this.startIndex = index;
        this.endIndex = index;
        this.type = type;
        this.debugging = debugging;
        this.threadStackList = threadStackList;
        this.curStackTraceInfo = curStackTraceInfo;
    }

    public StackTraceInfo getCurStackTraceInfo() {
        return curStackTraceInfo;
    }
}
