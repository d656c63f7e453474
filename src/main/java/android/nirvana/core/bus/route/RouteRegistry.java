/*
 * Maps route keys, usually URI hosts, to route providers and dispatches page jumps to them.
 * register fills the map, and findProvider looks up a request's host in it. The inner
 * DefaultRouteApi validates a request, opens any pre-pages named in its schema through their own
 * providers, then hands the request to the matched provider. With no match it starts an
 * ACTION_VIEW intent for a valid URL or the configured home activity instead. Because the registry
 * is itself a RouteProvider, one registry can be registered in another, which then routes all of
 * its current keys to it.
 */
package android.nirvana.core.bus.route;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.bus.route.compat.ICompat;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.fragment.app.FragmentActivity;

import java.util.Map;
import java.util.Set;

import unnamed.RouteBusLog;
import unnamed.RouteRequest;

public class RouteRegistry implements RouteProvider {
    /**
     * Route key to provider. A later registration for the same key replaces the earlier one, and
     * register never adds a null key.
     */
    public Map<String, RouteProvider> routeProviders;

    /**
     * Returned by getRouteApi, so a parent registry that matched this one delegates to this
     * default API and so to this registry's own lookup.
     */
    public DefaultRouteApi routeApi = new DefaultRouteApi();

    public RouteRegistry() {
        routeProviders = new ArrayMap<>();
    }

    /**
     * A capacity of zero or less falls back to the default ArrayMap size.
     */
    public RouteRegistry(int capacity) {
        if (capacity > 0) {
            routeProviders = new ArrayMap<>(capacity);
        } else {
            routeProviders = new ArrayMap<>();
        }
    }

    public void register(@Nullable RouteProvider routeProvider) {
        if (routeProvider == null) {
            return;
        }
        Set<String> supportedRoutes;

        // A RouteEntry with a routeId is stored under that id alone; its supportedRoutes are used
        // only when routeId is null.
        if (routeProvider instanceof RouteEntry) {
            RouteEntry entry = (RouteEntry) routeProvider;
            if (entry.routeId != null) {
                routeProviders.put(entry.routeId, routeProvider);
                return;
            }
            supportedRoutes = entry.supportedRoutes;
        } else {
            supportedRoutes = routeProvider.getSupportedRoute();
        }
        // A provider with no routes is silently ignored.
        if (supportedRoutes == null) {
            return;
        }
        for (String schema : supportedRoutes) {
            if (schema == null) {
                continue;
            }
            routeProviders.put(schema, routeProvider);
        }
    }

    /**
     * Returns null when the host is null or unregistered; since register never stores a null key,
     * a schema without a host finds nothing.
     */
    public RouteProvider findProvider(RouteRequest request) {
        String host = parseHost(request);
        return routeProviders.get(host);
    }

    public final String parseHost(RouteRequest request) {
        String schema = request.getSchema();
        if (TextUtils.isEmpty(schema)) {
            return null;
        }
        String host;
        try {
            // The host comes from the request's URI, not from the schema string directly; parse
            // failures are logged and reported to the callback's onException before null is
            // returned.
            host = request.getUri().getHost();
        } catch (Exception e) {
            RouteBusLog.logException(new RouteException("cannot parse schema: " + schema, e));
            if (request.getCallback() != null) {
                request.getCallback().onException(request, e);
            }
            return null;
        }
        return host;
    }

    @Override
    public RouteApi getRouteApi() {
        return routeApi;
    }

    /**
     * @return 支持的路由key列表，不返回null
     */
    @Override
    public Set<String> getSupportedRoute() {
        // This is the map's live key view, so routes registered later appear in it.
        return routeProviders.keySet();
    }

    public class DefaultRouteApi implements RouteApi {

        @Override
        public void jumpPage(Context context, String schema) {
            // Each overload only packs its arguments into a RouteRequest, with request code 0 and
            // no options for plain jumps, and calls the RouteRequest version, which subclasses may
            // override.
            jumpPage(new RouteRequest(context, schema, null, 0, null));
        }

        @Override
        public void jumpPage(Context context, String route, Bundle bundle) {
            jumpPage(new RouteRequest(context, route, bundle, 0, null));
        }

        @Override
        public void jumpPage(Context context, String route, Bundle bundle, Bundle optionsCompat) {
            jumpPage(new RouteRequest(context, route, bundle, 0, optionsCompat));

        }

        @Override
        public void jumpPage(Context context, String origin, String clzz, Bundle bundle, boolean forResult) {
            // Here the second argument becomes the schema, and the class name, for-result flag and
            // bundle are set on the request afterwards.
            RouteRequest request = new RouteRequest(context, origin, null, 0, null);
            request.setForResult(forResult);
            request.setClassName(clzz);
            request.setBundle(bundle);
            jumpPage(request);
        }

        @Override
        public void jumpPageForResult(Activity activity, String route, Bundle bundle, int requestCode) {
            // For-result overloads pass the caller's requestCode through so the started page can
            // answer with it.
            jumpPageForResult(new RouteRequest(activity, route, bundle, requestCode, null));
        }

        @Override
        public void jumpPageForResult(Activity activity, String route, Bundle bundle, int requestCode, Bundle optionsCompat) {
            jumpPageForResult(new RouteRequest(activity, route, bundle, requestCode, optionsCompat));
        }

        @Override
        public void jumpPageForResult(Fragment fragment, String route, Bundle bundle, int requestCode, Bundle optionsCompat) {
            jumpPageForResult(new RouteRequest(fragment, route, bundle, requestCode, optionsCompat));
        }

        @Override
        public void jumpPageForResult(Fragment fragment, String route, Bundle bundle, int requestCode) {
            jumpPageForResult(new RouteRequest(fragment, route, bundle, requestCode, null));
        }

        @Override
        public void jumpPageForResult(FragmentActivity activity, String route, Bundle bundle, int requestCode, Bundle optionsCompat) {
            jumpPageForResult(new RouteRequest(activity, route, bundle, requestCode, optionsCompat));
        }

        @Override
        public void jumpPageForResult(FragmentActivity activity, String route, Bundle bundle, int requestCode) {
            jumpPageForResult(new RouteRequest(activity, route, bundle, requestCode, null));
        }

        @Override
        public void jumpPageForResult(androidx.fragment.app.Fragment fragment, String route, Bundle bundle, int requestCode, Bundle optionsCompat) {
            jumpPageForResult(new RouteRequest(fragment, route, bundle, requestCode, optionsCompat));
        }

        @Override
        public void jumpPageForResult(androidx.fragment.app.Fragment fragment, String route, Bundle bundle, int requestCode) {
            jumpPageForResult(new RouteRequest(fragment, route, bundle, requestCode, null));
        }

        @Override
        public void jumpPage(RouteRequest request) {
            if (!isValidRequest(request)) {
                return;
            }
            RouteProvider routeProvider = findProvider(request);
            if (routeProvider != null) {
                // Pre-pages are opened before the target jump and the schema is marked, so the
                // provider receives a schema that will not reopen them.
                applyPrePages(request);
                routeProvider.getRouteApi().jumpPage(request);
                return;
            }
            //如果没有注册路由服务，跳转到默认路由
            try {
                // The fallback runs only if buildIntent can produce something: a valid URL gives
                // an ACTION_VIEW intent, and otherwise the home activity is needed. With neither,
                // the schema is just logged.
                if (RouteConfig.getInstance().getHomeActivityClass() != null || URLUtil.isValidUrl(request.getSchema())) {
                    request.getContext().startActivity(buildIntent(request), request.getOptions());
                } else {
                    RouteBusLog.log("Schema not processed:" + request.getSchema());
                }
            } catch (ActivityNotFoundException e) {
                // A fallback intent no app can handle is reported through onLoss rather than
                // thrown.
                RouteBusLog.logException(e);
                if (request.getCallback() != null) {
                    request.getCallback().onLoss(request);
                }
            }
        }

        @Override
        public void jumpPageForResult(RouteRequest request) {
            if (!isValidRequest(request)) {
                return;
            }
            RouteProvider routeProvider = findProvider(request);
            if (routeProvider != null) {
                applyPrePages(request);
                routeProvider.getRouteApi().jumpPageForResult(request);
                return;
            }
            //如果没有注册路由服务，跳转到默认路由
            try {
                if (RouteConfig.getInstance().getHomeActivityClass() != null || URLUtil.isValidUrl(request.getSchema())) {
                    // Starting for a result needs the request's compat wrapper; without one, the
                    // caller's context class is named in the reported exception.
                    ICompat compat = request.getCompat();
                    if (compat != null) {
                        compat.startActivityForResult(buildIntent(request), request.getRequestCode(), request.getOptions());
                    } else {
                        final Context context = request.getContext();
                        RouteException exception = new RouteException(context.getClass().getName() + " cannot use startForResult");
                        RouteBusLog.logException(exception);
                        if (request.getCallback() != null) {
                            request.getCallback().onException(request, exception);
                        }
                    }
                } else {
                    RouteBusLog.log("Schema not processed:" + request.getSchema());
                }
            } catch (ActivityNotFoundException e) {
                RouteBusLog.logException(e);
                if (request.getCallback() != null) {
                    request.getCallback().onLoss(request);
                }

            }
        }

        public final void applyPrePages(final RouteRequest request) {
            String schema = request.getSchema();
            ISchemaParser parser = PrePageSchemaParser.forSchema(schema);
            // Each pre-page host is looked up in this registry and opened with a plain jumpPage on
            // its provider; a host with no provider is skipped without notice.
            boolean isPreAllJumped = parser.traversePrePage(new ISchemaParser.OnPrePageTraverse() {
                @Override
                public void onPrePage(String schema, String host) {
                    RouteProvider provider = routeProviders.get(host);
                    if (provider != null) {
                        provider.getRouteApi().jumpPage(request.getContext(), schema);
                    }
                }
            });

            //只有当全部跳转完成以后，才把preJumped=1标记到url里面
            //如果preJumped已经处于开启状态，那么就不必再加入了。
            if (isPreAllJumped) {
                // The mark is added whenever traversal found pre-pages, even if none had a
                // provider, so they are never retried for this request.
                String maskSchema = PrePageSchemaParser.markPreJumped(schema);
                if (TextUtils.isEmpty(maskSchema)) {
                    return;
                }
                request.setSchema(maskSchema);
            }
        }

        public final boolean isValidRequest(RouteRequest request) {
            // A null request, a null context or an empty schema fails; the callback is notified
            // only when there is a request to carry it.
            if (request == null || request.getContext() == null || TextUtils.isEmpty(request.getSchema())) {
                RouteException exception;
                exception = new RouteException("context is null or schema is empty string");
                RouteBusLog.logException(exception);
                if (request != null && request.getCallback() != null) {
                    request.getCallback().onException(request, exception);
                }
                return false;
            }
            return true;
        }

        public Intent buildIntent(RouteRequest request) {
            Intent intent;
            String schema = request.getSchema();
            // For example, an http or https address becomes an ACTION_VIEW intent for the
            // request's URI, while a custom-scheme schema falls to the home activity, cleared to
            // the top and kept out of recents.
            if (URLUtil.isValidUrl(schema)) {
                RouteBusLog.log("no match route provider, so use default intent by action_view");
                intent = new Intent(Intent.ACTION_VIEW, request.getUri());
            } else {
                //schema不是合法url，打开首页
                RouteBusLog.log("schema is invalid url, so use default home intent");
                intent = new Intent(request.getContext(), RouteConfig.getInstance().getHomeActivityClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            }
            // Caller flags are added on top of the branch flags, never replacing them.
            intent.addFlags(request.getFlags());
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (!(request.getContext() instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            Bundle bundle = request.getBundle();
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            return intent;
        }

    }

    @Override
    @Nullable
    public ObservableBefore findBeforeInstance(String clzz, String schemaApi) {
        // The class string is parsed as a URI and its host picks the provider; the lookup is
        // delegated to that provider, and null is returned when no provider matches.
        String routeKey = Uri.parse(clzz).getHost();
        RouteProvider provider = routeProviders.get(routeKey);
        if (provider != null) {
            return provider.findBeforeInstance(clzz, schemaApi);
        }
        return null;
    }
}
