// Stand-in for the login SDK's LoginRegionMismatchAlert: tells the user that the account belongs
// to the other region's app (the region gate, LoginRegionPolicy, refused the login). Here (not in
// stubs/) because it reads the app's strings.
package com.ali.user.mobile.icbu.login.ui;

import android.app.Activity;
import android.app.AlertDialog;

import com.galnetra.android.app.R;

public class LoginRegionMismatchAlert {
    public static void show(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.aliuser_login_region_mismatch)
                .setPositiveButton(R.string.aliuser_common_ok, null)
                .show();
    }
}
