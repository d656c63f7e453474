package com.alibaba.hermes.im.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/** Touch helpers of the chat screen. */
public final class TouchEventUtils {

    private TouchEventUtils() {
    }

    /**
     * Whether the pointer has moved from where it went down farther than the system's touch slop,
     * i.e. the gesture is a scroll or drag rather than a press.
     */
    public static boolean isSignificantMove(Context context, MotionEvent event, float initX, float initY) {
        int slop = ViewConfiguration.get(context).getScaledTouchSlop();
        float dx = event.getX() - initX;
        float dy = event.getY() - initY;
        return dx * dx + dy * dy > (float) slop * slop;
    }
}
