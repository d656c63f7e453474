/*
 * Success callback of SaveJob: it allows saving again by setting saveImageFinishFlag to true, and
 * shows success only for Boolean.TRUE, so a false or null result still shows failure.
 */
package android.alibaba.support.base.activity.toolbox;

import android.nirvana.core.async.contracts.Success;
import android.widget.Toast;

import com.galnetra.android.app.R;

import unnamed.ToastHelper;

public class SaveResultCallback implements Success<Boolean> {
    public final SaveImageListener listener;

    public SaveResultCallback(SaveImageListener listener) {
        this.listener = listener;
    }

    @Override
    public void result(Boolean result) {
        listener.activity.saveImageFinishFlag = true;
        ToastHelper.showToast(listener.activity, Boolean.TRUE.equals(result) ? R.string.common_success : R.string.common_failed, Toast.LENGTH_SHORT);
    }
}
