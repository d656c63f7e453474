package com.alibaba.intl.android.container;

import android.content.Context;

import com.alibaba.intl.android.container.base.IRouter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The container's routers, asked in the order they were added: the first that takes a URL opens it.
 */
public class ContainerRouter {
    private static final ContainerRouter sInstance = new ContainerRouter();
    private final List<IRouter> routers = new CopyOnWriteArrayList<>();

    public static ContainerRouter getsInstance() {
        return sInstance;
    }

    public void addRouter(IRouter router) {
        if (router != null && !routers.contains(router)) {
            routers.add(router);
        }
    }

    /** @return false when no router takes the URL */
    public boolean router(Context context, String url) {
        for (IRouter router : routers) {
            if (router.canRoute(url)) {
                router.open(context, url);
                return true;
            }
        }
        return false;
    }
}
