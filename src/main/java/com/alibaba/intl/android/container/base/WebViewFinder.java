package com.alibaba.intl.android.container.base;

import android.taobao.windvane.webview.IWVWebView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Finds web views laid over a screen's own content (pop layers).
 */
public class WebViewFinder {

    /**
     * The top-most shown web view in the view tree, or null when there is none.
     */
    public static IWVWebView findVisiblePoplayerWebView(View root) {
        if (root == null || !root.isShown()) {
            return null;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                IWVWebView found = findVisiblePoplayerWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return root instanceof IWVWebView ? (IWVWebView) root : null;
    }
}
