/*
 * Shows confirm alerts, a loading dialog, snackbars and toasts on behalf of an Activity. The three
 * interface alert overloads all pass fixed defaults to the eleven-argument alert, which first
 * closes whatever dialog confirmDialog still holds and then builds a new one. The loading dialog
 * is created inside runOnUiThread and kept in progressDialog, so the next show call or
 * dismissProgressDialog can close it. Every show and dismiss call swallows its exceptions, so a
 * failure leaves the field set and reports nothing.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.galnetra.android.app.R;
import com.galnetra.android.dialog.AccioConfirmDialog;
import com.ali.user.mobile.helper.IDialogHelper;
import com.google.android.material.snackbar.Snackbar;

public class DialogHelperImpl implements IDialogHelper {

    /**
     * Assigned only on the UI thread in showProgressDialog, and set back to null only when a
     * showing dialog is dismissed.
     */
    public android.alibaba.support.base.dialog.LoadingDialog progressDialog;
    /**
     * Holds the latest alert and is never reset to null, so each later dismissAlertDialog call
     * reaches that same dialog again.
     */
    public AccioConfirmDialog confirmDialog;

    public DialogHelperImpl() {
    }

    @Override
    public void alert(Activity activity, String title, String text, String positiveText, final DialogInterface.OnClickListener positiveOnClickListener,
                      String negativeText, final DialogInterface.OnClickListener negativeOnClickListener) {
        // Plain-text alert: customView is null so the text becomes the content, and both
        // touch-outside cancel and back-key cancel are on, with no cancel listener.
        alert(activity, title, null, text, positiveText, positiveOnClickListener, negativeText, negativeOnClickListener, true, true, null);
    }

    @Override
    public void alert(Activity activity, String title, String text, String positiveText, final DialogInterface.OnClickListener positiveOnClickListener,
                      String negativeText, final DialogInterface.OnClickListener negativeOnClickListener, boolean canceledOnTouchOutside,
                      final boolean cancelable, DialogInterface.OnCancelListener onCancelListener) {
        alert(activity, title, null, text, positiveText, positiveOnClickListener, negativeText, negativeOnClickListener, canceledOnTouchOutside, cancelable, onCancelListener);
    }

    @Override
    public void alert(Activity activity, String title, View customView, String positiveText, final DialogInterface.OnClickListener positiveOnClickListener,
                      String negativeText, final DialogInterface.OnClickListener negativeOnClickListener, Boolean canceledOnTouchOutside, final DialogInterface.OnCancelListener onCancelListener) {
        // Custom-view alert: text is null and cancelable is forced to true. canceledOnTouchOutside
        // must not be null, because it is unboxed into the boolean parameter.
        alert(activity, title, customView, null, positiveText, positiveOnClickListener, negativeText, negativeOnClickListener, canceledOnTouchOutside, true, onCancelListener);
    }

    public void alert(Activity activity, String title, View customView, String text, String positiveText, final DialogInterface.OnClickListener positiveOnClickListener,
                      String negativeText, final DialogInterface.OnClickListener negativeOnClickListener, boolean canceledOnTouchOutside,
                      final boolean cancelable, DialogInterface.OnCancelListener onCancelListener) {
        // The old dialog is dismissed before the activity check, so a call for a finishing
        // activity still closes the previous alert.
        dismissAlertDialog();

        if (activity == null || activity.isFinishing()) {
            return;
        }

        confirmDialog = new AccioConfirmDialog(activity);
        confirmDialog.setDialogTitle(title);
        confirmDialog.setPositiveText(positiveText);
        confirmDialog.setNegativeText(negativeText);
        // Each button press is forwarded with a null DialogInterface. Any which value other than
        // positive or negative is ignored.
        confirmDialog.setOnDialogClickListener(which -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if(positiveOnClickListener != null) {
                    positiveOnClickListener.onClick(null, which);
                }
            }else if (which == DialogInterface.BUTTON_NEGATIVE) {
                if(negativeOnClickListener != null) {
                    negativeOnClickListener.onClick(null, which);
                }
            }
        });
        confirmDialog.setOnCancelListener(onCancelListener);
        confirmDialog.setCancelable(cancelable);

        // A custom view takes precedence, and text is then dropped.
        if(customView != null) {
            confirmDialog.setCustomView(customView);
        } else {
            confirmDialog.setContent(text);
        }
        // Any exception from show or from the flag calls is dropped, and confirmDialog still
        // points at the new dialog.
        try {
            confirmDialog.show();
            // The builder has no touch-outside option, so it is set on the shown dialog. Cancelable
            // is set again after it, because setCanceledOnTouchOutside(true) makes a dialog cancelable.
            confirmDialog.mDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            confirmDialog.mDialog.setCancelable(cancelable);
        }catch (Exception e){
        }
    }


    @Override
    public void dismissAlertDialog() {
        if(confirmDialog != null) {
            try {
                confirmDialog.dismiss();
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void dismissProgressDialog() {
        // A dialog that exists but is not showing is neither dismissed nor cleared, so it stays
        // referenced.
        if(progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            }catch (Exception e){

            }
        }
    }

    @Override
    public void showProgressDialog(Activity activity, String msg, boolean canceledOnTouchOutside) {
        // Short form: cancelable is true and no cancel listener is set.
        showProgressDialog(activity,msg,true,null,canceledOnTouchOutside);
    }

    @Override
    public void snackBar(View view, String message, int length, String actionTitle, View.OnClickListener actionListener) {
        // length takes the Snackbar duration constants, such as LENGTH_SHORT, or a custom duration
        // in milliseconds.
        Snackbar.make(view, message, length)
                .setAction(actionTitle, actionListener)
                .show();
    }

    @Override
    public void toast(Context context, String text, int duration) {
        ToastHelper.showToast(context,text,duration);
    }

    @Override
    public void showProgressDialog(final Activity activity, final String msg, final boolean cancelable, final DialogInterface.OnCancelListener onCancelListener, final boolean canceledOnTouchOutside) {
        // Checked here to avoid posting work for a finishing activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(()->{
            // Checked again because the activity may start finishing between posting and running.
            if (activity.isFinishing()) {
                return;
            }
            // Closes the previous loading dialog so that only one is on screen.
            dismissProgressDialog();

            progressDialog = new android.alibaba.support.base.dialog.LoadingDialog(activity, true);
            progressDialog.title(R.string.messenger_public_loading);
            progressDialog.setMessage(activity.getResources().getString(R.string.common_please_wait));
            progressDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            progressDialog.setCancelable(cancelable);
            progressDialog.setOnCancelListener(onCancelListener);

            try {
                progressDialog.show();
            }catch (Exception e){
            }
        });
    }
}
