// Stand-in for the APM SDK's page factory: the page for a view, or for a fragment already started.
package com.taobao.monitor.procedure;

import android.view.View;

import androidx.fragment.app.Fragment;

public interface IPageFactory {
    IPage createPage(View view, boolean isInitialContainer);

    IPage createStartedPage(Fragment fragment, String pageName, String pageUrl, View container,
                            boolean isInitialContainer);
}
