package com.alibaba.intl.android.callbacks;

import android.app.Activity;

/**
 * Watches a screen's life on behalf of something shown over it (a dialog, a pop-up) and asks it
 * to dismiss when the screen pauses (if asked to) or goes away.
 */
interface InternalCallback {

    void start(Activity context, DismissRequestContextLifeCycle.OnDismissRequest onDismissRequester);

    void setDismissOnPause(boolean isDismissOnPause);

    void remove();
}
