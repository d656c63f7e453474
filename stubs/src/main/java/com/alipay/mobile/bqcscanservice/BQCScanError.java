// Stand-in for the scan SDK's error report.
package com.alipay.mobile.bqcscanservice;

public class BQCScanError {

    public final String msg;

    public BQCScanError(String msg) {
        this.msg = msg;
    }
}
