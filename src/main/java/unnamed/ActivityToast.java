/*
 * Adapts the IToast calls onto the ToastWindow base. Gravity, offsets, margins and the animation
 * style are written into the inherited mParams, and show() passes the stored view and duration to
 * showWindow. setView must come before setText, which only reaches a child with id
 * android.R.id.message and does nothing otherwise. cancel() hides the window.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.galnetra.android.toast.config.IToast;

/**
 * A toast drawn in the foreground activity's window, so it works whatever the system toast policy;
 * its text goes to the view's android:id/message text.
 */
public class ActivityToast extends ToastWindow implements IToast {

    private View mView;
    /**
     * Duration in milliseconds, one second unless setDuration changes it; it is passed unchanged
     * to showWindow.
     */
    private int mDurationMillis = 1000;

    public ActivityToast(Activity activity) {
        super(activity);
    }

    /** Window animations style of the toast. */
    public void setStyleRes(int styleRes) {
        mParams.windowAnimations = styleRes;
    }

    @Override
    public void show() {
        showWindow(mView, mDurationMillis);
    }

    @Override
    public void cancel() {
        hide();
    }

    @Override
    public void setText(CharSequence text) {
        TextView message = mView == null ? null : mView.findViewById(android.R.id.message);
        if (message != null) {
            message.setText(text);
        }
    }

    @Override
    public void setDuration(int durationMillis) {
        mDurationMillis = durationMillis;
    }

    @Override
    public void setView(View view) {
        mView = view;
    }

    public View getView() {
        return mView;
    }

    @Override
    public void setGravity(int gravity, int xOffset, int yOffset) {
        mParams.gravity = gravity;
        mParams.x = xOffset;
        mParams.y = yOffset;
    }

    @Override
    public void setMargin(float horizontalMargin, float verticalMargin) {
        mParams.horizontalMargin = horizontalMargin;
        mParams.verticalMargin = verticalMargin;
    }
}
