// Stand-in for the ANR canary SDK's sampled-stack summary of a task: how many stacks were sampled and
// their depth and duration weights (0..1), and the key frame they share (may be null).
package com.alibaba.android.dingtalk.anrcanary.data;

public class StackInfo {
    private final int stackCount;
    private final float normalizeDeep;
    private final float normalizeDuration;

    private StackTraceElement keyElement;

    public StackInfo(int stackCount, float normalizeDeep, float normalizeDuration) {
        this.stackCount = stackCount;
        this.normalizeDeep = normalizeDeep;
        this.normalizeDuration = normalizeDuration;
    }

    public int getStackCount() {
        return stackCount;
    }

    public float getNormalizeDeep() {
        return normalizeDeep;
    }

    public float getNormalizeDuration() {
        return normalizeDuration;
    }

    public StackTraceElement getKeyElement() {
        return keyElement;
    }

    public void setKeyElement(StackTraceElement keyElement) {
        this.keyElement = keyElement;
    }
}
