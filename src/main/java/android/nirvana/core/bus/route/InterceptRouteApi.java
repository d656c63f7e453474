/*
 * Extends the registry's default route API so that each RouteRequest first has its schema
 * rewritten by UrlTransformManager, then goes through a BeforeInvokeHandler built from the
 * RouteConfig interceptors, ending in a jump handler. Since both RouteRequest entry points are
 * overridden, the inherited convenience overloads also take this path. The registry passed in
 * becomes the enclosing instance, so inherited lookups use its map.
 */
package android.nirvana.core.bus.route;

import android.text.TextUtils;

import unnamed.RouteRequest;
import unnamed.UrlTransformManager;

public class InterceptRouteApi extends RouteRegistry.DefaultRouteApi {
    public final RouteConfig routeConfig;

    public InterceptRouteApi(RouteConfig config, RouteRegistry registry) {
        registry.super();
        this.routeConfig = config;
    }

    @Override
    public void jumpPage(RouteRequest request) {
        request.onRouteStartRealTimeLog();
        String transformed = UrlTransformManager.getInstance().rewrite(request, request.getSchema(), request.getUri());
        // An empty rewrite result keeps the original schema.
        if (!TextUtils.isEmpty(transformed)) {
            request.setSchema(transformed);
        }
        BeforeInvokeHandler handler = new BeforeInvokeHandler(RouteConfig.getInstance().getInterceptors(), new JumpHandler(this));
        handler.invokeNext(request);
    }

    @Override
    public void jumpPageForResult(RouteRequest request) {
        request.onRouteStartRealTimeLog();
        String transformed = UrlTransformManager.getInstance().rewrite(request, request.getSchema(), request.getUri());
        if (!TextUtils.isEmpty(transformed)) {
            request.setSchema(transformed);
        }
        BeforeInvokeHandler handler = new BeforeInvokeHandler(RouteConfig.getInstance().getInterceptors(), new JumpForResultHandler(this));
        handler.invokeNext(request);
    }
}
