// Stand-in for the APM SDK's listener types (activity lifecycle, page, app launch).
package com.taobao.application.common;

public class Apm {
    public interface OnActivityLifecycleCallbacks {
    }

    public interface OnPageListener {
    }

    public interface OnAppLaunchListener {
    }
}
