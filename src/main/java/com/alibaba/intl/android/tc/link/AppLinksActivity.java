package com.alibaba.intl.android.tc.link;

import android.app.Activity;
import android.net.Uri;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.intl.android.tc.debug.TcLog;
import com.alibaba.intl.android.tc.interceptor.TcInterceptor;
import com.alibaba.intl.android.tc.link.handler.LinksHandlerManager;
import com.alibaba.intl.android.tc.util.TcConstants;

/**
 * Where app links and campaign deep links enter the app. The traffic center sees it start (a LINK
 * launch, attributed by its URL); the link goes to the handler registered for its action, else to
 * the matching indexing rule, else to the router as it is. Then the page closes.
 */
public class AppLinksActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent() == null ? null : getIntent().getData();
        String url = data == null ? null : data.toString();
        TcLog.d("AppLinksActivity url:" + url);
        if (!TextUtils.isEmpty(url)
                && !LinksHandlerManager.handle(this, data)
                && !TcInterceptor.getInstance().intercept(this, url)) {
            Bundle bundle = new Bundle();
            bundle.putString(TcConstants.TRACK_APP_INDEXING_URL, url);
            RouteConfig.getInstance().getRouter().jumpPage(this, url, bundle);
        }
        finish();
    }
}
