// Stand-in for the scan SDK's result of one recognised code: its text and kind.
package com.alipay.mobile.mascanengine;

import com.alipay.mobile.bqcscanservice.BQCScanResult;

public class MaScanResult extends BQCScanResult {

    public String text;
    public MaScanType type;

    public MaScanResult(String text, MaScanType type) {
        this.text = text;
        this.type = type;
    }
}
