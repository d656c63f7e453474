/*
 * Registers the route schemes of seven chat pages, from the conversation and its history to
 * documents, cloud files, user settings and forwarding, in one registrar call.
 */
package com.alibaba.intl.android.routes;

import android.nirvana.core.bus.route.RouteConfig;

/**
 * Routes of the chat pages.
 */
public final class AccioHermesRouteProvider {

    public static void registerRouteProvider(RouteConfig routeConfig) {
        // Each entry is a fully qualified activity class name, passed as a string.
        RouteSchemeRegistrar.registerRouteSchemes(routeConfig,
                "com.alibaba.hermes.im.ChattingActivityV2",
                "com.alibaba.hermes.im.ChatHistoryActivity",
                "com.alibaba.hermes.im.ChatDocumentsActivity",
                "com.alibaba.hermes.im.CloudFileListActivity",
                "com.alibaba.hermes.im.CloudFileDetailActivity",
                "com.alibaba.hermes.im.ChatUserSettingsActivity",
                "com.alibaba.hermes.im.ForwardActivity");
    }
}
