// Stand-in for the ANR canary SDK's misuse exception (thrown in debug builds only).
package com.alibaba.android.dingtalk.anrcanary.base.utils;

public class ANRCanaryException extends RuntimeException {
    public ANRCanaryException(String message) {
        super(message);
    }
}
