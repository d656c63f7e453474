// Stand-in for the scan SDK's result of one frame: every code recognised in it.
package com.alipay.mobile.mascanengine;

import com.alipay.mobile.bqcscanservice.BQCScanResult;

import java.util.ArrayList;
import java.util.List;

public class MultiMaScanResult extends BQCScanResult {

    public List<MaScanResult> maScanResults = new ArrayList<>();
}
