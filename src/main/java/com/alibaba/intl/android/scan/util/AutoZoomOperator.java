package com.alibaba.intl.android.scan.util;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.intl.android.scan.QrScanActivity;

/**
 * Zooms the scan camera in by steps, so that a small code fills more of the frame: each step
 * raises the zoom by one until the asked level is reached.
 */
public class AutoZoomOperator {

    private static final long STEP_MILLIS = 30;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private QrScanActivity activity;
    private int currentZoom;

    public AutoZoomOperator(QrScanActivity activity) {
        this.activity = activity;
    }

    /**
     * Starts zooming from the level last reached up to targetZoom, the first step after
     * delayMillis.
     */
    public void startAutoZoom(final int targetZoom, long delayMillis) {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity == null || currentZoom >= targetZoom) {
                    return;
                }
                currentZoom++;
                activity.setZoom(currentZoom);
                handler.postDelayed(this, STEP_MILLIS);
            }
        }, delayMillis);
    }

    public void clearActivity() {
        activity = null;
    }

    public void releaseCurrentResource() {
        handler.removeCallbacksAndMessages(null);
        currentZoom = 0;
    }
}
