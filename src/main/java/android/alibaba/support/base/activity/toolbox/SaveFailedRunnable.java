/*
 * Posted to the UI thread by SaveImageListener when the original download fails; it allows saving
 * again through saveImageFinishFlag and shows the failure toast.
 */
package android.alibaba.support.base.activity.toolbox;

import android.widget.Toast;

import com.galnetra.android.app.R;

import unnamed.ToastHelper;

public class SaveFailedRunnable implements Runnable {
    public final SaveImageListener listener;

    public SaveFailedRunnable(SaveImageListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.saveImageFinishFlag = true;
        ToastHelper.showToast(listener.activity, R.string.common_failed, Toast.LENGTH_SHORT);
    }
}
