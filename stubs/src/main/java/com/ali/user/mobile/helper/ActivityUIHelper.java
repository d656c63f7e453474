// Stand-in for the login SDK's ActivityUIHelper: the plain dialogs of a login page when the app
// hands no dialog helper of its own: a progress dialog, an alert with up to two buttons, toasts.
package com.ali.user.mobile.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class ActivityUIHelper {
    private final Activity activity;
    private ProgressDialog progress;
    private AlertDialog alert;

    public ActivityUIHelper(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void showProgress(String message) {
        showProgress(message, true, null);
    }

    public void showProgress(String message, boolean cancelable, DialogInterface.OnCancelListener onCancel) {
        if (activity.isFinishing()) {
            return;
        }
        if (progress == null) {
            progress = new ProgressDialog(activity);
        }
        progress.setCancelable(cancelable);
        progress.setOnCancelListener(onCancel);
        progress.setMessage(message);
        progress.show();
    }

    public void dismissProgressDialog() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    public void alert(String title, String message, String okStr, DialogInterface.OnClickListener okListener,
                      String cancelStr, DialogInterface.OnClickListener cancelListener) {
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
        if (okStr != null) {
            builder.setPositiveButton(okStr, okListener);
        }
        if (cancelStr != null) {
            builder.setNegativeButton(cancelStr, cancelListener);
        }
        alert = builder.show();
    }

    public void dismissAlertDialog() {
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
    }

    public void toast(String message, int duration) {
        toast(activity, message, duration);
    }

    public void toast(Context context, String message, int duration) {
        if (context != null && message != null) {
            Toast.makeText(context, message, duration).show();
        }
    }

    public void hideInputMethod() {
        android.view.View focus = activity.getCurrentFocus();
        if (focus != null) {
            android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
    }

    public void finish() {
        dismissProgressDialog();
        dismissAlertDialog();
    }
}
