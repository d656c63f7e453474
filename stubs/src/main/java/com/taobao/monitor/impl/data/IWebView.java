// Stand-in for the APM SDK's web-view probe: whether a view is a web view and its load progress.
package com.taobao.monitor.impl.data;

import android.view.View;

public interface IWebView {
    boolean isWebView(View view);

    int webViewProgress(View view);
}
