package com.alibaba.intl.android.graphics;

import android.os.Handler;
import android.os.Looper;

/**
 * A main-thread handler the widgets own and clear with removeCallbacksAndMessages(null) when detached.
 */
public class WeakHandler extends Handler {

    public WeakHandler() {
        super(Looper.getMainLooper());
    }

    public WeakHandler(Looper looper) {
        super(looper);
    }
}
