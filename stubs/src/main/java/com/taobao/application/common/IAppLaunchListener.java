// Stand-in for the APM SDK's app launch listener.
package com.taobao.application.common;

public interface IAppLaunchListener {
    void onLaunchChanged(int index, int mark);
}
