// Stand-in for the ANR canary SDK's self-check outcomes.
package com.alibaba.android.dingtalk.anrcanary.base.viability;

public enum ViabilityResult {
    SUCCESS, FAIL, NA
}
