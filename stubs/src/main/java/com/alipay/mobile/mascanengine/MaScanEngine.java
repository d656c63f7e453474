// Stand-in for the scan SDK's code engine. Camera frames never reach it here (no camera device), so it
// only keeps the callback its results would go to.
package com.alipay.mobile.mascanengine;

import com.alipay.mobile.bqcscanservice.BQCScanEngine;

public class MaScanEngine extends BQCScanEngine {

    private MaScanCallback callback;

    @Override
    public void setResultCallback(EngineCallback callback) {
        this.callback = (MaScanCallback) callback;
    }
}
