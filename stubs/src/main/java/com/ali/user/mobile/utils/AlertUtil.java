// Stand-in for the login SDK's AlertUtil: shows a server-sent confirm dialog with one button.
package com.ali.user.mobile.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.ali.user.mobile.helper.ActivityUIHelper;
import com.ali.user.mobile.model.AlertModel;

public class AlertUtil {
    public static void alertConfirm(Context context, AlertModel model, ActivityUIHelper helper) {
        if (context == null || model == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(model.title)
                .setMessage(model.content)
                .setPositiveButton(model.positive == null ? context.getString(android.R.string.ok) : model.positive, null)
                .show();
    }
}
