// Stand-in for the scan SDK's code-engine callback: results and the frame measures the engine reports.
package com.alipay.mobile.mascanengine;

import com.alipay.mobile.bqcscanservice.BQCScanEngine;

public interface MaScanCallback extends BQCScanEngine.EngineCallback {

    void onResultMa(MultiMaScanResult result);

    void onLostMaPosition();

    void onGetMaPosition(int left, int top, int width);

    void onGetRecognizeStage(int stage);

    void onGetMaProportion(float proportion);

    void onGetMaProportionAndSource(float proportion, int source);

    void onGetAvgGray(int avgGray);

    void onScanResultType(int type, MultiMaScanResult info);

    void onGetWhetherFrameBlur(float margin, float spacial, boolean whetherBlur);

    void onGetWhetherFrameBlurSVM(boolean whetherBlur, long frameTimeStamp, long frameCount);
}
