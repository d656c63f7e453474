package com.alibaba.intl.android.tc.link.handler;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.intl.android.tc.base.IAppIndexingHandler;
import com.alibaba.intl.android.tc.debug.TcLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app-link handlers by action. A link's action is its "action" query parameter, else the last
 * segment of its path (https://host/app/message -> "message").
 */
public class LinksHandlerManager {

    private static final Map<String, IAppIndexingHandler> sHandlers = new ConcurrentHashMap<>();

    public static void register(String action, IAppIndexingHandler handler) {
        if (TextUtils.isEmpty(action) || handler == null) {
            return;
        }
        sHandlers.put(action, handler);
    }

    static String actionOf(Uri uri) {
        if (uri == null) {
            return null;
        }
        String action = null;
        if (uri.isHierarchical()) {
            action = uri.getQueryParameter("action");
        }
        if (TextUtils.isEmpty(action)) {
            List<String> segments = uri.getPathSegments();
            action = segments == null || segments.isEmpty() ? null : segments.get(segments.size() - 1);
        }
        return action;
    }

    /**
     * @return true when a handler registered for the link's action handled it
     */
    public static boolean handle(Context context, Uri uri) {
        String action = actionOf(uri);
        IAppIndexingHandler handler = action == null ? null : sHandlers.get(action);
        TcLog.d("LinksHandlerManager action:" + action + " handler:" + handler);
        return handler != null && handler.handle(context, uri);
    }
}
