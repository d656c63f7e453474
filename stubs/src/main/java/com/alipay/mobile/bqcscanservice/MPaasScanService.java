// Stand-in for the scan SDK's service: camera, display, torch, zoom and the recognition engines.
package com.alipay.mobile.bqcscanservice;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.TextureView;

public interface MPaasScanService {

    void serviceInit(Bundle params);

    void serviceOut(Bundle params);

    CameraHandler getCameraHandler();

    void setDisplay(TextureView view);

    Camera getCamera();

    void regScanEngine(String type, Class<? extends BQCScanEngine> engineClass, BQCScanEngine.EngineCallback callback);

    void setScanType(String type, BQCCameraParam.MaEngineType engineType);

    void setScanEnable(boolean enable);

    void setScanRegion(Rect region);

    boolean isTorchOn();

    void setTorch(boolean on);

    void setZoom(int zoom);
}
