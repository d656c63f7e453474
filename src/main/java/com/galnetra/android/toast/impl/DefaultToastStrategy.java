/*
 * All showing runs on the main looper through mHandler, so showToast can be called from any
 * thread. initForegroundActivityManager stores the application that the system-toast fallback and
 * styling use, so it must run before the first toast. mCurrentToast holds the toast last shown,
 * and each posted show cancels it before building the next.
 */
package com.galnetra.android.toast.impl;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galnetra.android.toast.config.IToast;
import com.galnetra.android.toast.config.IToastStrategy;
import com.galnetra.android.toast.lifecycle.ForegroundActivityManager;
import com.galnetra.android.toast.style.IToastStyle;

import unnamed.ActivityToast;
import unnamed.ToastConfig;
import unnamed.ToastUtils;

/**
 * Shows one toast at a time on the main thread: in the foreground activity's window when there is
 * one, else as a system toast. A new toast replaces the one showing.
 */
public class DefaultToastStrategy implements IToastStrategy {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Application mApplication;
    private IToast mCurrentToast;

    @Override
    public void initForegroundActivityManager(Application application) {
        mApplication = application;
        ForegroundActivityManager.getInstance().register(application);
    }

    @Override
    public IToast createToast(IToastStyle<?> style) {
        Activity activity = ForegroundActivityManager.getInstance().getForegroundActivity();
        // A finishing or destroyed activity can no longer host a window toast, so in that case a
        // system toast is used.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            return new ActivityToast(activity);
        }
        return new SystemToast(mApplication);
    }

    @Override
    public void showToast(ToastConfig config) {
        mHandler.post(() -> {
            // Cancelling first keeps at most one toast visible. Because this runs inside the
            // posted task, it also replaces a toast shown by an earlier post.
            cancelToast();
            IToast toast = createToast(config.style);
            ToastUtils.applyStyle(toast, config.style, mApplication);
            toast.setText(config.text);
            // Values 0 and 1 are read as duration types and turned into milliseconds by
            // ToastUtils. Any other value is taken as milliseconds, so 3500 stays 3500.
            if (config.duration == 0 || config.duration == 1) {
                config.durationType = config.duration;
                toast.setDuration(ToastUtils.getDuration(config));
            } else {
                toast.setDuration(config.duration);
            }
            mCurrentToast = toast;
            toast.show();
        });
    }

    @Override
    public void cancelToast() {
        // The field is cleared before cancel runs, so a second cancelToast finds null and does
        // nothing.
        IToast toast = mCurrentToast;
        mCurrentToast = null;
        if (toast != null) {
            toast.cancel();
        }
    }

    /** A system toast showing the style's view; long when asked for more than two seconds. */
    static class SystemToast implements IToast {

        private final Toast mToast;
        private View mView;

        SystemToast(Application application) {
            mToast = new Toast(application);
        }

        @Override
        public void show() {
            mToast.show();
        }

        @Override
        public void cancel() {
            mToast.cancel();
        }

        @Override
        public void setText(CharSequence text) {
            // The text needs a view set by setView that has a child with id android.R.id.message;
            // without one, the text is dropped.
            TextView message = mView == null ? null : mView.findViewById(android.R.id.message);
            if (message != null) {
                message.setText(text);
            }
        }

        @Override
        public void setDuration(int durationMillis) {
            // A system toast knows only two lengths: 3500 ms becomes LENGTH_LONG, while exactly
            // 2000 ms stays LENGTH_SHORT.
            mToast.setDuration(durationMillis > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        }

        @Override
        public void setView(View view) {
            mView = view;
            mToast.setView(view);
        }

        @Override
        public void setGravity(int gravity, int xOffset, int yOffset) {
            mToast.setGravity(gravity, xOffset, yOffset);
        }

        @Override
        public void setMargin(float horizontalMargin, float verticalMargin) {
            mToast.setMargin(horizontalMargin, verticalMargin);
        }
    }
}
