// Stand-in for the ANR canary SDK's confidence that a thread is in a dead loop.
package com.alibaba.android.dingtalk.anrcanary.lost;

public enum DeadLoopDegree {
    LOW, MEDIUM, HIGH
}
