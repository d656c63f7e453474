// Stand-in for the scan SDK's service implementation. It keeps the engines, scan type, region, torch
// and zoom asked for; with no camera device, no frame reaches an engine and getCamera() is null.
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
    private String scanType;
    private boolean scanEnabled;
    private boolean torchOn;
    private int zoom;
    private Rect scanRegion;
    private TextureView display;

    @Override
    public void serviceInit(Bundle params) {
    }

    @Override
    public void serviceOut(Bundle params) {
        cameraHandler.release(0);
        engines.clear();
        display = null;
    }

    @Override
    public CameraHandler getCameraHandler() {
        return cameraHandler;
    }

    @Override
    public void setDisplay(TextureView view) {
        display = view;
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
        scanType = type;
    }

    @Override
    public void setScanEnable(boolean enable) {
        scanEnabled = enable;
    }

    @Override
    public void setScanRegion(Rect region) {
        scanRegion = region;
    }

    @Override
    public boolean isTorchOn() {
        return torchOn;
    }

    /** No flash unit here: the torch stays off. */
    @Override
    public void setTorch(boolean on) {
    }

    /** Integer.MIN_VALUE resets the zoom. */
    @Override
    public void setZoom(int zoom) {
        this.zoom = zoom == Integer.MIN_VALUE ? 0 : zoom;
    }
}
