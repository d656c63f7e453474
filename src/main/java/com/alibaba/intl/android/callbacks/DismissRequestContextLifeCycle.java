package com.alibaba.intl.android.callbacks;

/**
 * Ties something shown over a screen to the screen's life.
 */
public class DismissRequestContextLifeCycle {

    /**
     * Asked to dismiss because its screen is going away.
     */
    public interface OnDismissRequest {
        void onDismissRequest();
    }
}
