// Stand-in for the login SDK's ActivityUIHelper: the page a login dialog belongs to.
package com.ali.user.mobile.helper;

import android.app.Activity;

public class ActivityUIHelper {
    private final Activity activity;

    public ActivityUIHelper(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
