/*
 * Same dismiss contract as the activity-callback variant, but driven by the androidx Lifecycle of
 * a FragmentActivity: the request fires on destroy, or on pause or stop when dismiss-on-pause is
 * set, and stop then detaches the observer and clears the requester so it fires at most once per
 * start.
 */
package com.alibaba.intl.android.callbacks;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

class DismissLifecyclObserver implements DefaultLifecycleObserver, InternalCallback {

    private DismissRequestContextLifeCycle.OnDismissRequest mOnDismissRequester = null;
    private Lifecycle mLifecycle = null;
    private boolean isDismissedOnPause = false;


    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        if (isDismissedOnPause) {
            stop();
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        if (isDismissedOnPause) {
            stop();
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        stop();
    }

    @Override
    public void remove() {
        // A failure in removeObserver is caught so the requester below is still cleared.
        try {
            if (mLifecycle != null) {
                mLifecycle.removeObserver(this);
            }
        } catch (Throwable t) {
            // ignore
        }
        mOnDismissRequester = null;
    }

    @Override
    public void setDismissOnPause(boolean isDismissOnPause) {
        this.isDismissedOnPause = isDismissOnPause;
    }

    @Override
    public void start(Activity context, DismissRequestContextLifeCycle.OnDismissRequest onDismissRequester) {
        if (context == null) {
            return;
        }
        // The cast runs before remove, so a context that is not a FragmentActivity throws
        // ClassCastException while the previous binding stays in place.
        Lifecycle lifecycle = ((FragmentActivity) context).getLifecycle();
        remove();
        mOnDismissRequester = onDismissRequester;
        lifecycle.addObserver(this);
        mLifecycle = lifecycle;
    }

    public void stop() {
        if (mOnDismissRequester != null) {
            mOnDismissRequester.onDismissRequest();
        }
        remove();
    }
}
