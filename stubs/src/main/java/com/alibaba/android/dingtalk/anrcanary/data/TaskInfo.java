// Stand-in for the ANR canary SDK's record of a main-thread task: its message as text.
package com.alibaba.android.dingtalk.anrcanary.data;

public class TaskInfo {
    private final String messageStr;

    public TaskInfo(String messageStr) {
        this.messageStr = messageStr;
    }

    public String getMessageStr() {
        return messageStr;
    }
}
