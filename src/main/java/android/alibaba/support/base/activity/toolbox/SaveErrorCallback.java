/*
 * Error callback for the gallery-copy job that SaveImageListener starts: it allows saving again by
 * setting the activity's saveImageFinishFlag to true and shows the failure toast.
 */
package android.alibaba.support.base.activity.toolbox;

import android.nirvana.core.async.contracts.Error;
import android.widget.Toast;

import com.galnetra.android.app.R;

import unnamed.ToastHelper;

public class SaveErrorCallback implements Error {
    public final SaveImageListener listener;

    public SaveErrorCallback(SaveImageListener listener) {
        this.listener = listener;
    }

    @Override
    public void error(Exception e) {
        listener.activity.saveImageFinishFlag = true;
        ToastHelper.showToast(listener.activity, R.string.common_failed, Toast.LENGTH_SHORT);
    }
}
