/*
 * Turns a ToastParams request into a visible toast. The posted block cancels the toast held in
 * mCurrentToast. It then gets a window toast for a live foreground activity, or else a system
 * toast, configures it from the style and shows it. initForegroundActivityManager must run first,
 * since it supplies the application used for views and system toasts and starts the activity
 * tracking that createToast reads.
 */
package com.alibaba.intl.android.toastcompat.dpltoast.impl;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.intl.android.toastcompat.dpltoast.config.IToast;
import com.alibaba.intl.android.toastcompat.dpltoast.config.IToastStrategy;
import com.alibaba.intl.android.toastcompat.dpltoast.config.ToastParams;
import com.alibaba.intl.android.toastcompat.dpltoast.lifecycle.ForegroundActivityManager;
import com.alibaba.intl.android.toastcompat.dpltoast.style.IToastStyle;

/**
 * Shows one toast at a time on the main thread: in the foreground activity's window when there is
 * one, else as a system toast. A new toast replaces the one showing.
 */
public class ToastStrategy implements IToastStrategy {

    static final int SHORT_MILLIS = 2000;
    static final int LONG_MILLIS = 3500;

    /**
     * Main-looper handler, so showToast may be called from any thread while all view work runs on
     * the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until initForegroundActivityManager runs; createView and SystemToast both take this
     * application as their context.
     */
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
        // A finishing or destroyed activity is passed over so the toast isn't added to a window
        // that is going away.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            return new CustomToast(activity);
        }
        return new SystemToast(mApplication);
    }

    @Override
    public void showToast(ToastParams params) {
        // params is read when the posted block runs, not when showToast is called, so changes made
        // to it in between are what gets shown.
        mHandler.post(() -> {
            cancelToast();
            IToast toast = createToast(params.style);
            // params.style must be set by now; the view is attached before setText because both
            // toast types look up android:id/message inside it.
            toast.setView(params.style.createView(mApplication));
            toast.setGravity(params.style.getGravity(), params.style.getXOffset(), params.style.getYOffset());
            toast.setMargin(params.style.getHorizontalMargin(), params.style.getVerticalMargin());
            toast.setText(params.text);
            // Example: Toast.LENGTH_SHORT (0) becomes 2000 ms, Toast.LENGTH_LONG (1) becomes 3500
            // ms and 5000 stays 5000, so exactly 0 or 1 ms can't be asked for.
            toast.setDuration(getDurationMillis(params.duration));
            // Recorded before show so the next showToast or cancelToast reaches this toast.
            mCurrentToast = toast;
            toast.show();
        });
    }

    /** Toast.LENGTH_SHORT and LENGTH_LONG last as long as system toasts; other values are milliseconds. */
    static int getDurationMillis(int duration) {
        if (duration == Toast.LENGTH_SHORT) {
            return SHORT_MILLIS;
        }
        if (duration == Toast.LENGTH_LONG) {
            return LONG_MILLIS;
        }
        return duration;
    }

    @Override
    public void cancelToast() {
        IToast toast = mCurrentToast;
        // Cleared before cancel, so the field never points at a cancelled toast.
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
            // Text is written into the style view's android:id/message TextView rather than
            // through the Toast; with no view or no such field it is dropped.
            TextView message = mView == null ? null : mView.findViewById(android.R.id.message);
            if (message != null) {
                message.setText(text);
            }
        }

        @Override
        public void setDuration(int durationMillis) {
            // Only the two system lengths exist: 2000 ms or less maps to LENGTH_SHORT, and
            // anything above, such as 2001 or 3500, maps to LENGTH_LONG.
            mToast.setDuration(durationMillis > SHORT_MILLIS ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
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
