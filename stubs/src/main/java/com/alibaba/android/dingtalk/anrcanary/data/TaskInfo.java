// Stand-in for the ANR canary SDK's record of a main-thread task: its message as text, its span (uptime and
// thread time, start and end), message indexes, kind, the stacks sampled while it ran, the component it
// belongs to and whether a debugger was attached. The wall duration is end minus start unless set.
package com.alibaba.android.dingtalk.anrcanary.data;

import java.util.Collections;
import java.util.List;

public class TaskInfo {
    protected String messageStr;
    protected long startTime;
    protected long startThreadTime;
    protected long endTime;
    protected long endThreadTime;
    protected int startIndex;
    protected int endIndex;
    protected TaskType type;
    protected List<StackTraceInfo> threadStackList = Collections.emptyList();
    protected String componentName;
    protected boolean debugging;
    protected long wallDuration = -1;

    public TaskInfo() {
    }

    public TaskInfo(String messageStr) {
        this.messageStr = messageStr;
    }

    public String getMessageStr() {
        return messageStr;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public TaskType getType() {
        return type;
    }

    public List<StackTraceInfo> getThreadStackList() {
        return threadStackList;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public boolean isDebugging() {
        return debugging;
    }

    public void setDebugging(boolean debugging) {
        this.debugging = debugging;
    }

    public long getWallDuration() {
        return wallDuration >= 0 ? wallDuration : endTime - startTime;
    }

    public void setWallDuration(long wallDuration) {
        this.wallDuration = wallDuration;
    }
}
