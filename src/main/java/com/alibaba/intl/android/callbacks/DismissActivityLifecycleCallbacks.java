/*
 * Watches one activity through the application-wide activity lifecycle callbacks and fires the
 * dismiss request once when that activity is destroyed, or already on pause or stop when
 * dismiss-on-pause is set. start detaches from any earlier activity before binding and registers
 * only when a requester is given. stop calls the requester and then remove, which unregisters and
 * clears the activity, so later pause, stop or destroy events no longer match and the request is
 * not repeated.
 */
package com.alibaba.intl.android.callbacks;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class DismissActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks, InternalCallback {

    /**
     * Compared by identity in the callbacks, since every activity of the application reports to
     * this object.
     */
    private Activity mContext = null;
    private DismissRequestContextLifeCycle.OnDismissRequest mOnDismissRequester = null;
    private boolean isDismissedOnPause = false;

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if (isDismissedOnPause && mContext == activity) {
            stop();
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        if (isDismissedOnPause && mContext == activity) {
            stop();
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        if (mContext == activity) {
            stop();
        }
    }

    @Override
    public void remove() {
        if (mContext != null) {
            // The application is reached through the stored activity, so unregistering has to
            // happen before mContext is cleared.
            Application application = mContext.getApplication();
            if (application != null) {
                application.unregisterActivityLifecycleCallbacks(this);
            }
        }
        this.mOnDismissRequester = null;
        this.mContext = null;
    }

    @Override
    public void setDismissOnPause(boolean isDismissOnPause) {
        // Not reset by remove or start, so the setting survives rebinding.
        this.isDismissedOnPause = isDismissOnPause;
    }

    @Override
    public void start(Activity context, DismissRequestContextLifeCycle.OnDismissRequest onDismissRequester) {
        if (context != null) {
            remove();
            this.mContext = context;
            this.mOnDismissRequester = onDismissRequester;
            if (onDismissRequester != null) {

                Application application = context.getApplication();
                if (application != null) {
                    application.registerActivityLifecycleCallbacks(this);
                }
            }
        }
    }

    public void stop() {
        if (mOnDismissRequester != null) {
            mOnDismissRequester.onDismissRequest();
        }
        remove();
    }
}
