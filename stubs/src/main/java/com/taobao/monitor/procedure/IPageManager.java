// Stand-in for the APM SDK's page manager: the page an activity, fragment or view belongs to.
package com.taobao.monitor.procedure;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

public interface IPageManager {
    IPage getActivityPage(Activity activity);

    IPage getFragmentPage(Fragment fragment);

    IPage getPage(View view);

    IPage getPageGroup(View view);
}
