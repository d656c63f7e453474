package com.alibaba.intl.android.container.base;

import android.content.Context;

/**
 * A router the container can hand a URL to: canRoute says whether it takes the URL, open opens it.
 */
public interface IRouter {

    boolean canRoute(String url);

    void open(Context context, String url);
}
