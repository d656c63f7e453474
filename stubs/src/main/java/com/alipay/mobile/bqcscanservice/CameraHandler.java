// Stand-in for the scan SDK's camera controller. There is no camera device here: opening reports the
// camera open and its parameters set, on the caller's callback, and no preview frame ever comes.
package com.alipay.mobile.bqcscanservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class CameraHandler {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BQCScanCallback callback;
    private boolean open;
    private long parameterCode;

    public void init(Context context, BQCScanCallback callback) {
        this.callback = callback;
    }

    public void configAndOpenCamera(Map<String, Object> params) {
        final BQCScanCallback target = callback;
        if (target == null || open) {
            return;
        }
        open = true;
        final long pcode = ++parameterCode;
        handler.post(() -> {
            target.onPreOpenCamera();
            target.onCameraOpened();
            target.onParametersSetted(pcode);
        });
    }

    public void onSurfaceViewAvailable() {
        if (open && callback != null) {
            callback.onStartingPreview();
        }
    }

    public void closeCamera() {
        if (open) {
            open = false;
            if (callback != null) {
                callback.onCameraClose();
            }
        }
    }

    /** Releases the camera opened with the given parameter code. */
    public void release(long pcode) {
        closeCamera();
        callback = null;
    }

    public Handler getCameraHandler() {
        return handler;
    }
}
