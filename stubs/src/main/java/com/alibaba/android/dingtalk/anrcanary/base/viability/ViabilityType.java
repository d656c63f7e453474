// Stand-in for the ANR canary SDK's self-check kinds.
package com.alibaba.android.dingtalk.anrcanary.base.viability;

public enum ViabilityType {
    BARRIER_LEAK_DETECT, FIX_ABORT
}
