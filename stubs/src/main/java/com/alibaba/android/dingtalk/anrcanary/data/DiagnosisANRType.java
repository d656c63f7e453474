// Stand-in for the ANR canary SDK's kinds of diagnosed ANR reason.
package com.alibaba.android.dingtalk.anrcanary.data;

public enum DiagnosisANRType {
    UNKNOWN, EMPTY, NATIVE, DARK_INDUSTRY, STACK
}
