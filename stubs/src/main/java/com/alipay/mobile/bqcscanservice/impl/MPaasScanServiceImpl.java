// Stand-in for the scan SDK's service implementation. It keeps the engines registered per scan type;
// with no camera device, no frame reaches an engine, getCamera() is null and the torch stays off.
package com.alipay.mobile.bqcscanservice.impl;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.TextureView;

import com.alipay.mobile.bqcscanservice.BQCCameraParam;
import com.alipay.mobile.bqcscanservice.BQCScanEngine;
import com.alipay.mobile.bqcscanservice.CameraHandler;
import com.alipay.mobile.bqcscanservice.MPaasScanService;

import java.util.HashMap;
import java.util.Map;

public class MPaasScanServiceImpl implements MPaasScanService {

    private final CameraHandler cameraHandler = new CameraHandler();
    private final Map<String, BQCScanEngine> engines = new HashMap<>();

    @Override
    public void serviceInit(Bundle params) {
    }

    @Override
    public void serviceOut(Bundle params) {
        cameraHandler.release(0);
        engines.clear();
    }

    @Override
    public CameraHandler getCameraHandler() {
        return cameraHandler;
    }

    @Override
    public void setDisplay(TextureView view) {
    }

    @Override
    public Camera getCamera() {
        return null;
    }

    @Override
    public void regScanEngine(String type, Class<? extends BQCScanEngine> engineClass, BQCScanEngine.EngineCallback callback) {
        try {
            BQCScanEngine engine = engineClass.getDeclaredConstructor().newInstance();
            engine.setResultCallback(callback);
            engines.put(type, engine);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("engine can not be made: " + engineClass, e);
        }
    }

    @Override
    public void setScanType(String type, BQCCameraParam.MaEngineType engineType) {
        if (!engines.containsKey(type)) {
            throw new IllegalStateException("no engine registered for " + type);
        }
    }

    @Override
    public void setScanEnable(boolean enable) {
    }

    @Override
    public void setScanRegion(Rect region) {
    }

    @Override
    public boolean isTorchOn() {
        return false;
    }

    /** No flash unit here: the torch stays off. */
    @Override
    public void setTorch(boolean on) {
    }

    /** No camera to zoom. */
    @Override
    public void setZoom(int zoom) {
    }
}
