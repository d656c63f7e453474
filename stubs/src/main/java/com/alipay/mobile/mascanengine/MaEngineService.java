// Stand-in for the scan SDK's code-engine provider: names the engine class the service makes.
package com.alipay.mobile.mascanengine;

import com.alipay.mobile.bqcscanservice.BQCScanEngine;

public class MaEngineService {

    public Class<? extends BQCScanEngine> getEngineClazz() {
        return MaScanEngine.class;
    }
}
