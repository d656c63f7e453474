// Stand-in for the login SDK's BaseView: what a login presenter asks of its page.
package com.ali.user.mobile.icbu.base;

import android.app.Activity;
import android.content.DialogInterface;

public interface BaseView {
    Activity getBaseActivity();

    boolean isActive();

    void showLoading();

    void dismissLoading();

    void toast(String content, int duration);

    void alert(String title, String message, String posLabel, DialogInterface.OnClickListener onPositive,
               String negLabel, DialogInterface.OnClickListener onNegative);

    void dismissAlertDialog();
}
