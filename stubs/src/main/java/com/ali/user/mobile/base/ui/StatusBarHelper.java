// Stand-in for the login SDK's StatusBarHelper: dark or light status-bar icons for a login page.
package com.ali.user.mobile.base.ui;

import android.app.Activity;
import android.view.View;

public class StatusBarHelper {
    public static void setStatusBarMode(Activity activity, boolean dark) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        flags = dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(flags);
    }
}
