package com.alibaba.intl.android.apps.poseidon.app.links;

import android.content.Context;
import android.net.Uri;
import android.nirvana.core.bus.route.RouteConfig;

import com.alibaba.intl.android.tc.base.IAppIndexingHandler;

/**
 * App links of the "message" action open the message list (route msgBoxList), with the link's
 * query handed on.
 */
public class MessageLinksHandler implements IAppIndexingHandler {

    @Override
    public boolean handle(Context context, Uri uri) {
        if (context == null || uri == null) {
            return false;
        }
        String query = uri.getEncodedQuery();
        RouteConfig.getInstance().getRouter().jumpPage(context,
                "enalibaba://msgBoxList?" + (query == null ? "" : query));
        return true;
    }
}
