// Stand-in for the scan SDK's camera parameters: the recognition engine kinds.
package com.alipay.mobile.bqcscanservice;

public class BQCCameraParam {

    public enum MaEngineType {
        DEFAULT
    }
}
