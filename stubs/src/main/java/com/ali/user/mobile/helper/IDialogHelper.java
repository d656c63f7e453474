// Stand-in for the login SDK's IDialogHelper: the dialogs, progress, snackbar and toast the SDK's
// pages ask the app to show (the app hands its implementation to the SDK).
package com.ali.user.mobile.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public interface IDialogHelper {
    void alert(Activity activity, String title, String text, String positiveText, DialogInterface.OnClickListener positiveOnClickListener,
               String negativeText, DialogInterface.OnClickListener negativeOnClickListener);

    void alert(Activity activity, String title, String text, String positiveText, DialogInterface.OnClickListener positiveOnClickListener,
               String negativeText, DialogInterface.OnClickListener negativeOnClickListener, boolean canceledOnTouchOutside,
               boolean cancelable, DialogInterface.OnCancelListener onCancelListener);

    void alert(Activity activity, String title, View customView, String positiveText, DialogInterface.OnClickListener positiveOnClickListener,
               String negativeText, DialogInterface.OnClickListener negativeOnClickListener, Boolean canceledOnTouchOutside,
               DialogInterface.OnCancelListener onCancelListener);

    void dismissAlertDialog();

    void dismissProgressDialog();

    void showProgressDialog(Activity activity, String msg, boolean canceledOnTouchOutside);

    void showProgressDialog(Activity activity, String msg, boolean cancelable, DialogInterface.OnCancelListener onCancelListener,
                            boolean canceledOnTouchOutside);

    void snackBar(View view, String message, int length, String actionTitle, View.OnClickListener actionListener);

    void toast(Context context, String text, int duration);
}
